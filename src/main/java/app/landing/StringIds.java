package app.landing;

/**
 * These are plain public static ints, not final, so every read sees the current value and any code
 * can reassign one.
 */
public abstract class StringIds {
    public static int stringResA = 2131820740;
    public static int stringResB = 2131820741;
    public static int stringResC = 2131820742;
    public static int stringResD = 2131820743;
    public static int stringResE = 2131820746;
    public static int stringResF = 2131820747;
    public static int stringResG = 2131820748;
    public static int stringResH = 2131820749;
    public static int stringResI = 2131820750;
    public static int stringResJ = 2131820751;
    public static int stringResK = 2131820753;
    public static int stringResL = 2131820754;
    public static int stringResM = 2131820755;
    public static int stringResN = 2131820756;
    public static int stringResO = 2131820757;
    public static int stringResP = 2131820758;
    public static int stringResQ = 2131820759;
    public static int stringResR = 2131820760;
    public static int stringResS = 2131820762;
    public static int stringResT = 2131820764;
    public static int stringResU = 2131820765;
    public static int stringResV = 2131820766;
    public static int stringResW = 2131820776;
    public static int stringResX = 2131820780;
    public static int stringResY = 2131820788;
    public static int stringResZ = 2131820790;
    public static int stringResLowerA = 2131820577;
    public static int stringResLowerA0 = 2131820793;
    public static int stringResLowerB = 2131820578;
    public static int stringResLowerB0 = 2131820794;
    public static int stringResLowerC = 2131820579;
    public static int stringResLowerC0 = 2131820797;
    public static int stringResLowerD = 2131820581;
    public static int stringResLowerD0 = 2131820800;
    public static int stringResLowerE = 2131820582;
    public static int stringResLowerE0 = 2131820801;
    public static int stringResLowerF = 2131820592;
    public static int stringResLowerF0 = 2131820802;
    public static int stringResLowerG = 2131820593;
    public static int stringResLowerG0 = 2131820805;
    public static int stringResLowerH = 2131820595;
    public static int stringResLowerH0 = 2131820806;
    public static int stringResLowerI = 2131820598;
    public static int stringResLowerI0 = 2131820807;
    public static int stringResLowerJ = 2131820618;
    public static int stringResLowerK = 2131820620;
    public static int stringResLowerL = 2131820621;
    public static int stringResLowerM = 2131820622;
    public static int stringResLowerN = 2131820623;
    public static int stringResLowerO = 2131820624;
    public static int stringResLowerP = 2131820625;
    public static int stringResLowerQ = 2131820634;
    public static int stringResLowerR = 2131820641;
    public static int stringResLowerS = 2131820644;
    public static int stringResLowerT = 2131820647;
    public static int stringResLowerU = 2131820648;
    public static int stringResLowerV = 2131820705;
    public static int stringResLowerW = 2131820721;
    public static int stringResLowerX = 2131820733;
    public static int stringResLowerY = 2131820735;
    public static int stringResLowerZ = 2131820736;
}
