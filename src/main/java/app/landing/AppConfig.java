/*
 * Holds fixed feature flags and picks a server host plus two script paths from an environment name
 * read from app preferences when the class is initialized. Each URL constant comes from its own
 * call to define, which works out all three candidates from environment and returns the one for
 * its key. Because of this, environment must already be set when the URL constants initialize.
 */
package app.landing;

import com.renlavel.ltcsmobile.ByappsApplication;

public abstract class AppConfig {

    public static final Boolean rotationEnabled = false;
    public static final Boolean checkRooting = true;
    public static final Boolean allowRotation = false;
    public static final Boolean useGifSplash = false;
    public static final Boolean lockPortrait = true;
    public static final Boolean refreshPushToken = true;
    public static final Boolean defaultBottomMenuShow = true;
    public static final Boolean addShortcutDefault = false;
    public static final Boolean defaultBottomMenuAni = true;

    /**
     * Must stay above the URL constants: static fields initialize in source order, so below them
     * this would still be null inside define and equals would throw. It reads the "app_dev"
     * preference, with "RELEASE" passed as the default argument, once per class load.
     */
    public static final String environment = PrefUtils.getStringPreference(ByappsApplication.getAppContext(), "app_dev", "RELEASE");

    public static final String serverUrl = AppConfig.define("SERVER_URL");
    public static final String appScript = AppConfig.define("APP_SCRIPT");
    public static final String appScriptCustom = AppConfig.define("APP_SCRIPT_CUSTOM");

    private static String logTag = "*>Define";

    private static String define(String environmentValue) {
        // Choose the URLs by the environment in use.
        String url;
        String scriptUrl;
        String scriptCustomUrl;
        // Any value other than ALPHA, RELEASE included, first gets the production host and paths.
        // The DEV and DEV2 checks below then overwrite them; for example "DEV2" gives the test
        // host with the DEV script paths.
        if(AppConfig.environment.equals("ALPHA")) {
            url = "https://api-alpha.service.example";
            scriptUrl = "/API6.0/app_script.ALPHA.php";
            scriptCustomUrl = "/API6.0/app_script_custom.ALPHA.php";
        } else {
            url = "https://api.service.example";
            scriptUrl = "/API6.0/app_script.php";
            scriptCustomUrl = "/API6.0/app_script_custom.php";
        }
        if(AppConfig.environment.equals("DEV")){
            url = "https://api-dev.service.example";
            scriptUrl = "/API6.0/app_script.DEV.php";
            scriptCustomUrl = "/API6.0/app_script_custom.DEV.php";
        }
        if(AppConfig.environment.equals("DEV2")){
            url = "https://api-test.service.example";
            scriptUrl = "/API6.0/app_script.DEV.php";
            scriptCustomUrl = "/API6.0/app_script_custom.DEV.php";
        }

        // An unknown key returns an empty string, not null.
        String result = "";
        if(environmentValue.equals("SERVER_URL"))
            result = url;
        if(environmentValue.equals("APP_SCRIPT"))
            result = scriptUrl;
        if(environmentValue.equals("APP_SCRIPT_CUSTOM"))
            result = scriptCustomUrl;
        return result;
    }

}
