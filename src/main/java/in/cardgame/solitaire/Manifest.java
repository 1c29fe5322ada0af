/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package in.cardgame.solitaire;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="in.cardgame.solitaire.permission.C2D_MESSAGE";
    }
}
