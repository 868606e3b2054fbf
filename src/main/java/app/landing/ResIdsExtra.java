package app.landing;

public abstract class ResIdsExtra {
    /**
     * Public and not final, so any code can reassign this id.
     */
    public static int extraResId = 2131886326;
    public static int loadingDialogStyle = R.style.LoadingDialog;
    public static int loadingDialogTheme = R.style.LoadingDialog;
}
