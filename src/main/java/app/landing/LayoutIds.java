package app.landing;

public abstract class LayoutIds {
    public static int uploadDialog = 2131493009;
    public static int layout_7f0c0095 = 2131493013;
    public static int layout_7f0c0096 = 2131493014;
    public static int layout_7f0c0099 = 2131493017;
    public static int layout_7f0c001e = 2131492894;
    public static int layout_7f0c001f = 2131492895;
    public static int layout_7f0c0020 = 2131492896;
    public static int layout_7f0c0021 = 2131492897;
    public static int layout_7f0c0022 = 2131492898;
    public static int layout_7f0c0023 = 2131492899;
    public static int layout_7f0c0024 = 2131492900;
    public static int layout_7f0c0025 = 2131492901;
    public static int layout_7f0c0026 = 2131492902;
    public static int layout_7f0c0027 = 2131492903;
    public static int layout_7f0c002d = 2131492909;
    public static int layout_7f0c002e = 2131492910;
    public static int layout_7f0c0030 = 2131492912;
    public static int layout_7f0c0042 = 2131492930;
    public static int layout_7f0c0043 = 2131492931;
    public static int layout_7f0c0047 = 2131492935;
    public static int layout_7f0c0048 = 2131492936;
    public static int layout_7f0c004b = 2131492939;
    public static int productItem = 2131492940;
    public static int bannerItem = 2131492941;
    public static int layout_7f0c004e = 2131492942;
    public static int layout_7f0c004f = 2131492943;
    public static int layout_7f0c0050 = 2131492944;
    public static int layout_7f0c007c = 2131492988;
    public static int layout_7f0c007e = 2131492990;
    public static int layout_7f0c008e = 2131493006;
}
