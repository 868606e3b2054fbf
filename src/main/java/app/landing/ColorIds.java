/*
 * Gives static names to color resource ids: thirteen raw values, then aliases that point at named
 * colors in R.color.
 */
package app.landing;

public abstract class ColorIds {
    public static int color_7f050023 = 2131034147;
    public static int color_7f050024 = 2131034148;
    public static int color_7f050028 = 2131034152;
    public static int color_7f05002c = 2131034156;
    public static int color_7f05003a = 2131034170;
    public static int color_7f05003b = 2131034171;
    public static int color_7f05003c = 2131034172;
    public static int color_7f0500e9 = 2131034345;
    public static int color_7f0500ea = 2131034346;
    public static int color_7f0500eb = 2131034347;
    public static int color_7f0500fb = 2131034363;
    public static int color_7f0500fc = 2131034364;
    public static int color_7f0500ff = 2131034367;
    /**
     * Six fields (buttonTextOnDark, contrastText, headerText, navTitleOnDark, text_on_dark,
     * titleOnDark) all resolve to R.color.text_on_dark, so changing that one resource recolors all
     * of those roles; giving one role its own color means pointing its field at another resource.
     */
    public static int buttonBackgroundOnWhite = R.color.button_background_on_white;
    public static int buttonTextOnDark = R.color.text_on_dark;
    public static int buttonTextOnWhite = R.color.button_text_on_white;
    /**
     * refreshColor1 through refreshColor3 map to three distinct resources, so each can be changed
     * without touching the others.
     */
    public static int refreshColor1 = R.color.refresh_color_1;
    public static int refreshColor2 = R.color.refresh_color_2;
    public static int refreshColor3 = R.color.refresh_color_3;
    public static int contrastText = R.color.text_on_dark;
    public static int defaultBackground = R.color.defaultBackground;
    public static int headerText = R.color.text_on_dark;
    public static int navTitleOnDark = R.color.text_on_dark;
    public static int popupBackground = R.color.popup_background;
    public static int selectedBackground = R.color.selectedBackground;
    public static int text_on_dark = R.color.text_on_dark;
    public static int titleOnDark = R.color.text_on_dark;
}
