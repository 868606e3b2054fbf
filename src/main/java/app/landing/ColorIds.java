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
}
