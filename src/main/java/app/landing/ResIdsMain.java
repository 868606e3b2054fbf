/*
 * Holds one public static int, mainResId; it is not final, so any code can reassign it.
 */
package app.landing;

public abstract class ResIdsMain {
    public static int mainResId = 2131623936;
}
