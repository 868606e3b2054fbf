/*
 * Holds one public static int, loadingDialogStyle; it is not final, so any code can reassign it.
 */
package app.landing;

public abstract class ResIdsExtra {
    public static int loadingDialogStyle = 2131886326;
}
