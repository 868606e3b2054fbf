/*
 * Holds integer resource ids as static fields that other classes read in place of the generated R
 * class: eight raw attribute values, then names for screen transition animations. Several names
 * share one animation, so stay is the still half of each ...Open and ...Close pair, and
 * slide_out_side is the exit for page, side and sideways-finish closes.
 */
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
    /**
     * The fields are not final, so a caller can reassign one at runtime and every later reader
     * gets the new id.
     */
    public static int closeEnter = R.anim.stay;
    public static int closeExit = R.anim.slide_out_down;
    public static int dialogCloseEnter = R.anim.stay;
    public static int dialogCloseExit = R.anim.fade_out;
    public static int enterAnim = R.anim.fade_in;
    public static int exitAnim = R.anim.fade_out;
    public static int finishEnter = R.anim.stay;
    public static int finishExitSide = R.anim.slide_out_side;
    public static int finishExitUp = R.anim.slide_out_down;
    public static int openEnter = R.anim.slide_in_side;
    public static int openExit = R.anim.stay;
    public static int pageCloseEnter = R.anim.stay;
    public static int pageCloseExit = R.anim.slide_out_side;
    public static int pageOpenEnter = R.anim.slide_in_side;
    public static int pageOpenExit = R.anim.stay;
    public static int popupCloseEnter = R.anim.stay;
    public static int popupCloseExit = R.anim.fade_out;
    public static int sideCloseEnter = R.anim.stay;
    public static int sideCloseExit = R.anim.slide_out_side;
    public static int sideOpenEnter = R.anim.slide_in_side;
    public static int sideOpenExit = R.anim.stay;
    public static int slide_in_side = R.anim.slide_in_side;
    public static int slide_in_up = R.anim.slide_in_up;
    public static int stay = R.anim.stay;
}
