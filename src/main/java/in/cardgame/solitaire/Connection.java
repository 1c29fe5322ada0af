/*
 * Declares an empty class with no fields or methods.
 */
package in.cardgame.solitaire;

public class Connection {
}
