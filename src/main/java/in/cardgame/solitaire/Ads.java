/*
 * Static slots the script writes and ad-tracking code reads back.
 */
package in.cardgame.solitaire;

/**
 * Where the game is when an ad is asked for, set by the script for ad tracking.
 */
public class Ads {
    public static String screen = "";
    public static String puzzleInfo = "";
}
