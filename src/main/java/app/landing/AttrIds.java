package app.landing;

public abstract class AttrIds {
    public static int attr_7f01001e = 2130771998;
    public static int attr_7f010023 = 2130772003;
    public static int attr_7f010024 = 2130772004;
    public static int attr_7f010025 = 2130772005;
    public static int attr_7f010028 = 2130772008;
    public static int attr_7f010029 = 2130772009;
    public static int attr_7f01002a = 2130772010;
    public static int attr_7f01002c = 2130772012;
}
