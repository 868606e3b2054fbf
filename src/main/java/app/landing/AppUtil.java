package app.landing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.renlavel.ltcsmobile.ByappsApplication;
import com.renlavel.ltcsmobile.MainActivity;
import com.renlavel.ltcsmobile.PopBannerActivity;
import com.renlavel.ltcsmobile.PushPopupActivity;
import com.renlavel.ltcsmobile.RetargetPush;
import com.renlavel.ltcsmobile.ShowMSGActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own helpers: language, stored cookie, dates, colours, notifications, links and the
 * restart. Dates are kept as "yyyyMMdd" strings, so the first six characters are the month.
 */
public abstract class AppUtil {
	private static String logTag = "*>AppUtil";

	/** Created in MainActivity.onCreate. */
	public static RetargetPush retargetPush;
	/** Every activity is registered here by ByappsApplication, so restartApp can finish them all. */
	public static ActivityTracker activityTracker = new ActivityTracker();
	public static final Helper helper = new Helper();

	/** Seeded from the clock so that codes differ from those of an earlier process. */
	private static final AtomicInteger requestCodes = new AtomicInteger((int) (System.currentTimeMillis() / 1000L % 100000L) * 1000);

	public static class Screen {
		public static int getStatusBarHeight(Context context) {
			// The dimension is looked up by name in the framework resources. 0 means there is no
			// such dimension, and the height is then 0.
			int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
		}
	}

	public static class Helper {
		/** Configuration.UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO. */
		public int getThemeMode(Context context) {
			// Only the night bits of uiMode are kept; the UI mode type bits are dropped.
			return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		}

		/** 1 for a tablet layout, 0 for a phone. */
		public int getDeviceType(Context context) {
			return isTabletLayout(context) ? 1 : 0;
		}
	}

	/** The app's language as a short code: ko, en, ja, zh, tw (Chinese of Taiwan) or vi. */
	public static String getLanguageShort(Context context) {
		String setLang = PrefUtils.getStringPreference(context, "set_lang", "");
		Locale locale = Locale.getDefault();
		// A stored "set_lang" such as "zh_TW" overrides the device locale. A value without "_", or
		// none, keeps the device's locale.
		if (setLang != null && setLang.contains("_")) {
			String[] parts = setLang.split("_");
			locale = new Locale(parts[0], parts[1]);
		}
		String lang = locale.getLanguage();
		// Traditional Chinese becomes "tw" whether it is known by country (TW, HK) or by the Hant
		// script. Other Chinese stays "zh".
		if (lang.equals("zh") && (locale.getCountry().equals("TW") || locale.getCountry().equals("HK") || locale.getScript().equals("Hant"))) {
			return "tw";
		}
		return lang;
	}

	/** Stores language_COUNTRY under "set_lang" and restarts the app in it. */
	public static void changeLanguage(Context context, String langCode) {
		String[][] codes = {{"ko", "ko_KR"}, {"en", "en_US"}, {"ja", "ja_JP"}, {"zh", "zh_CN"}, {"tw", "zh_TW"}, {"vi", "vi_VN"}};
		// A code outside the table gets itself doubled, e.g. "fr" becomes "fr_FR". "zh" and "tw"
		// take their fixed entries instead.
		String setLang = langCode + "_" + langCode.toUpperCase(Locale.US);
		for (String[] code : codes) {
			if (code[0].equals(langCode)) setLang = code[1];
		}
		PrefUtils.putStringPreference(context, "set_lang", setLang);
		restartApp();
	}

	/** Finishes every registered activity and starts the app again in a new process. */
	public static void restartApp() {
		Context context = ByappsApplication.getAppContext();
		Log.d(logTag, "restartApp");
		// Activities are finished first, and MainActivity is started before the process is killed.
		// Killing earlier would drop the start request; this way the app comes back in a fresh
		// process.
		activityTracker.finishAll();
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start from the application context. CLEAR_TASK leaves no old task
		// below the new MainActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Keeps only the name=value part of a Set-Cookie value, without its expiry and other
	 * attributes. A missing value keeps what is stored.
	 */
	public static void putPrefWithoutExpiry(Context context, String key, String value) {
		if (value == null || value.trim().equals("")) return;
		// Only the part before the first ";" is kept, e.g. "sid=abc; expires=...; path=/" is
		// stored as "sid=abc".
		PrefUtils.putStringPreference(context, key, value.split(";")[0].trim());
	}

	public static String getPrefWithoutExpiry(Context context, String key) {
		String value = PrefUtils.getStringPreference(context, key, "");
		return value == null ? "" : value;
	}

	/** scheme://host[:port] of a URL, which is what CookieManager.setCookie takes. */
	public static String getCookieDomain(String url) {
		if (url == null) return "";
		Uri uri = Uri.parse(url);
		// A value without a scheme or host, such as a bare path, is returned unchanged.
		if (uri.getScheme() == null || uri.getHost() == null) return url;
		// getPort is -1 when the URL names no port, so a port appears only when one is given.
		// Path, query and fragment are dropped.
		return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
	}

	/** A cookie "expires" date the given number of seconds from now. */
	public static String getCookieExpireDate(int seconds) {
		// Locale.US keeps the day and month names in English, as cookie dates need, whatever the
		// device language is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The multiplication is done in long: 30 days are 2,592,000 s, and their 2,592,000,000 ms
		// would overflow an int.
		return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	/** Today as "yyyyMMdd". */
	public static String todayDateString() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/** Whole days from a "yyyyMMdd" date until today; a date that cannot be read counts as long ago. */
	public static int daysSince(String date) {
		try {
			// Non-digits are dropped first, so a date written with separators reads the same as
			// the plain one. Fewer than eight digits, or null, throw and end in the catch.
			String digits = date.replaceAll("[^0-9]", "").substring(0, 8);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			long from = format.parse(digits).getTime();
			long today = format.parse(todayDateString()).getTime();
			// Both dates are local midnights. Rounding instead of truncating keeps a 23- or
			// 25-hour daylight-saving day at one whole day. A future date gives a negative count.
			return (int) Math.round((today - from) / 86400000.0);
		} catch (Exception e) {
			// Integer.MAX_VALUE makes any "at least N days ago" test pass.
			return Integer.MAX_VALUE;
		}
	}

	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceInfo(Context context) {
		// The trailing space separates this from the "(6.0)" that sendDebugReport appends.
		return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") / app " + getAppVersion(context) + " ";
	}

	/** True when the dotted number "latest" is higher than "current", e.g. 1.10 over 1.9. */
	public static boolean isUpdateAvailable(String current, String latest) {
		if (current == null || latest == null) return false;
		String[] cur = current.trim().split("\\.");
		String[] lat = latest.trim().split("\\.");
		// Parts are compared numerically from the left, and a missing part counts as 0. So "1.10"
		// is above "1.9", and "1.0" equals "1".
		for (int i = 0; i < Math.max(cur.length, lat.length); i++) {
			long c = i < cur.length ? parseLong(cur[i]) : 0;
			long l = i < lat.length ? parseLong(lat[i]) : 0;
			// The first part that differs decides. Versions that are equal throughout give false.
			if (l != c) return l > c;
		}
		return false;
	}

	private static long parseLong(String value) {
		try {
			// Non-digits are stripped, so "2b" counts as 2. A part with no digits, or with too
			// many for a long, counts as 0.
			return Long.parseLong(value.replaceAll("[^0-9]", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	/** A stored retarget time as an int; an empty or unreadable value gives 0. */
	public static int parseRetargetTime(String value) {
		try {
			// Surrounding spaces are trimmed; null and non-numbers end in the catch.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Moves an alarm time (ms) out of the quiet hours, 21:00 to 08:00, to the next 08:00.
	 */
	public static long adjustForEtiquette(long timeMillis) {
		// The hour is read in the device's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// 08:00 to 20:59 is outside the quiet hours, so the time stays as it is.
		if (hour >= 8 && hour < 21) return timeMillis;
		// From 21:00 on, the time moves to 08:00 the next day, e.g. 22:30 becomes 08:00 next
		// morning. Before 08:00 it moves to 08:00 the same day, e.g. 03:15 becomes 08:00.
		if (hour >= 21) calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 8);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static boolean canScheduleExactAlarms(Context context) {
		// Before Android 12, exact alarms need no special permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		return alarmManager != null && alarmManager.canScheduleExactAlarms();
	}

	/** Retarget and reminder messages come from exact alarms, so they need them allowed. */
	public static boolean isPsSupported(Context context, String type) {
		if (type.equals("retarget") || type.equals("reminder")) return canScheduleExactAlarms(context);
		return true;
	}

	public static boolean isAutoLoginEnabled(Context context) {
		return PrefUtils.getBooleanPreference(context, "auto_login", false);
	}

	/** The app's own login (with login points) is switched on by the server's "loginpoint". */
	public static boolean usesAppLogin(Context context) {
		return PrefUtils.getBooleanPreference(context, "loginPoint", false);
	}

	public static boolean isAvailable(Context context) {
		// Any context that is not an activity counts as available; an activity counts only until
		// it starts finishing.
		return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
	}

	public static String getDefaultHomeUrl(Context context) {
		return "https://shop.example";
	}

	/** The home URL the server gave, or the shop's own one. */
	public static String getHomeUrl(Context context) {
		String homeUrl = PrefUtils.getStringPreference(context, "homeurl", "");
		// A null or empty "homeurl" falls back to the default.
		return homeUrl == null || homeUrl.equals("") ? getDefaultHomeUrl(context) : homeUrl;
	}

	public static String getQueryParam(String url, String name) {
		try {
			String value = Uri.parse(url).getQueryParameter(name);
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	public static String urlEncode(String value) {
		try {
			// Form encoding turns spaces into "+". Null is encoded as "".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static Spanned fromHtml(String html) {
		return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
	}

	public static int dpToPx(Context context, float dp) {
		// For example, 16 dp at a density of 2.75 gives 44 px after rounding.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * showNotification uses this code both as the PendingIntent request code and as the
	 * notification id. So no notification replaces another or takes over its intent extras.
	 */
	public static int generateRequestCode() {
		return requestCodes.incrementAndGet();
	}

	public static boolean isTabletLayout(Context context) {
		// The smallest width is the shorter screen side in dp, so the answer stays the same on
		// rotation. 600 dp and up counts as a tablet.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getColorCompat(Context context, int colorResId) {
		return ContextCompat.getColor(context, colorResId);
	}

	public static boolean isColor(String color) {
		try {
			// Anything Color.parseColor rejects, including null and "", is not a colour.
			Color.parseColor(color);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True for a light colour (true: bright, false: dark). A value that is not a colour, such as
	 * "default", stands for the white default and counts as light.
	 */
	public static boolean isLightColor(String color) {
		int value;
		try {
			value = Color.parseColor(color);
		} catch (Exception e) {
			return true;
		}
		// This is perceived brightness, weighted 299, 587 and 114 per mille, with alpha ignored;
		// 128 and up is light. Pure red gives 255*299/1000 = 76 and is dark; yellow gives 225 and
		// is light.
		return (Color.red(value) * 299 + Color.green(value) * 587 + Color.blue(value) * 114) / 1000 >= 128;
	}

	public static boolean isDarkColor(String color) {
		return !isLightColor(color);
	}

	/** Notifications are allowed for the app and the channel ("message", "retarget", "reminder") is not blocked. */
	public static boolean isNotificationChannelEnabled(Context context, String channelId) {
		// Notifications switched off for the whole app block every channel.
		if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = manager.getNotificationChannel(channelId);
			// A channel that has not been created yet counts as enabled.
			return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
		}
		return true;
	}

	/**
	 * Creates the "message", "retarget" and "reminder" channels in one group. Sound, vibration
	 * and lights are channel settings from Android O on (ps1 to ps3 before it).
	 */
	public static void createChannels(Context context, boolean sound, boolean vibration, boolean lights) {
		// Before Android O there are no channels; ps1 to ps3 apply to each notification instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannelGroup(ChannelGroupFactory.create("push", context.getString(StringIds.app_name)));
		String[] ids = {"message", "retarget", "reminder"};
		int[] names = {StringIds.channelMessage, StringIds.channelRetarget, StringIds.channelReminder};
		for (int i = 0; i < ids.length; i++) {
			// Only "message" gets high importance; retarget and reminder use the default
			// importance.
			NotificationChannel channel = new NotificationChannel(ids[i], context.getString(names[i]), i == 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
			channel.setGroup("push");
			channel.enableVibration(vibration);
			channel.enableLights(lights);
			if (!sound) channel.setSound(null, null);
			// Once a channel exists, Android keeps its importance, sound, vibration and lights.
			// Calling again with other arguments only updates the name, so these flags count only
			// when a channel is first created.
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts the notification for a push (remoteMessage data) or an alarm (intent extras). Its tap
	 * opens MainActivity with openurl / openType / pushCheckIdx, or for "popbanner" with the
	 * PopBannerActivity intent that MainActivity starts over itself (handleIntent). A message with
	 * popup Y also pops up at once when ps4 allows it: PushPopupActivity on a locked or dark
	 * screen, ShowMSGActivity otherwise.
	 */
	public static void showNotification(Context context, RemoteMessage remoteMessage, Intent intent, Bitmap bitmap) {
		Map<String, String> data = new HashMap<>();
		if (remoteMessage != null) {
			data.putAll(remoteMessage.getData());
		} else if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			for (String key : extras.keySet()) {
				// Extras are turned into strings with String.valueOf. Null values are left out and
				// then read as "".
				if (extras.get(key) != null) data.put(key, String.valueOf(extras.get(key)));
			}
		}
		String title = value(data, "title");
		if (title.equals("")) title = context.getString(StringIds.app_name);
		String noticeTitle = value(data, "notice_title");
		String msg = value(data, "msg");
		String msgType = value(data, "msg_type");
		String popup = value(data, "popup");
		String imageUrl = value(data, "image_url");
		String link = value(data, "short_cut");
		String textColor = value(data, "text_color");
		String msgIdx = value(data, "msg_idx");
		Log.d(logTag, "showNotification:" + msgType + "/" + msgIdx);

		String channelId = "message";
		// Only an exact "retarget" uses the retarget channel. Any type containing "_reminder" or
		// "popbanner" uses reminder, and everything else uses message.
		if (msgType.equals("retarget")) {
			channelId = "retarget";
		} else if (msgType.contains("_reminder") || msgType.contains("popbanner")) {
			channelId = "reminder";
		}

		Intent mainIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity instead of stacking
		// a second one.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (msgType.contains("popbanner")) {
			Intent popIntent = new Intent(context, PopBannerActivity.class);
			popIntent.putExtra("openidx", msgIdx);
			popIntent.putExtra("openurl", link);
			popIntent.putExtra("imgurl", imageUrl);
			popIntent.putExtra("apiurl", AppConfig.serverUrl + "/API6.0/app_popup.php");
			// The banner intent travels as a Parcelable extra; handleIntent reads it back with
			// getParcelableExtra.
			mainIntent.putExtra("popbanner", popIntent);
		} else {
			mainIntent.putExtra("openurl", link);
			mainIntent.putExtra("openType", msgType);
			mainIntent.putExtra("pushCheckIdx", msgIdx);
		}
		int requestCode = generateRequestCode();
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// FLAG_IMMUTABLE is required from Android 12 on. FLAG_UPDATE_CURRENT would overwrite the
		// extras of an earlier PendingIntent with the same code; the fresh code avoids that.
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, mainIntent, flags);

		CharSequence contentTitle = noticeTitle.equals("") ? title : noticeTitle;
		if (isColor(textColor)) {
			SpannableString colored = new SpannableString(contentTitle);
			colored.setSpan(new ForegroundColorSpan(Color.parseColor(textColor)), 0, colored.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentTitle = colored;
		}
		// ps1 sound, ps2 vibration, ps3 lights, with the defaults MainActivity stores
		int defaults = 0;
		if (PrefUtils.getBooleanPreference(context, "ps1", true)) defaults |= Notification.DEFAULT_SOUND;
		if (PrefUtils.getBooleanPreference(context, "ps2", true)) defaults |= Notification.DEFAULT_VIBRATE;
		if (PrefUtils.getBooleanPreference(context, "ps3", false)) defaults |= Notification.DEFAULT_LIGHTS;

		// From Android O on, sound, vibration, lights and priority come from the channel. The
		// defaults and priority set here only count before it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(ResIdsMain.mainResId)
				.setContentTitle(contentTitle)
				.setContentText(fromHtml(msg))
				.setDefaults(defaults)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// With a picture, the message becomes the summary under it; without one, the full text can
		// be expanded.
		if (bitmap != null) {
			builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(fromHtml(msg)));
		} else {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(fromHtml(msg)));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(requestCode, builder.build());

		// ps4: the popup asked for by the message
		if ((popup.equals("Y") || popup.equals("1")) && PrefUtils.getBooleanPreference(context, "ps4", true)) {
			if (msgType.contains("popbanner")) {
				// A pop banner opens through MainActivity, which starts the banner intent in
				// handleIntent; no other popup is shown.
				context.startActivity(mainIntent);
				return;
			}
			PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// A screen that is off, or behind the keyguard, counts as locked.
			boolean locked = (power != null && !power.isInteractive()) || (keyguard != null && keyguard.isKeyguardLocked());
			Intent popIntent;
			if (locked) {
				popIntent = new Intent(context, PushPopupActivity.class);
				popIntent.putExtra("openurl", link);
				popIntent.putExtra("imgurl", imageUrl);
			} else {
				popIntent = new Intent(context, ShowMSGActivity.class);
				// ShowMSGActivity gets the keys openUrl and imgUrl, not the lowercase keys
				// PushPopupActivity gets.
				popIntent.putExtra("openUrl", link);
				popIntent.putExtra("imgUrl", imageUrl);
			}
			// NEW_TASK is needed to start an activity from a context that is not an activity.
			popIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popIntent.putExtra("msg", msg);
			popIntent.putExtra("openType", msgType);
			popIntent.putExtra("pushCheckIdx", msgIdx);
			context.startActivity(popIntent);
		}
	}

	private static String value(Map<String, String> data, String key) {
		String value = data.get(key);
		return value == null ? "" : value;
	}

	/** Opens the intent's pushed or shortcut URL; without one, url is written into the intent and opened. */
	public static void setIntentUrl(Intent intent, String url) {
		if (intent == null) return;
		String openUrl = intent.getStringExtra("openurl");
		// An openurl already in the intent wins; url fills in only when there is none.
		if (openUrl == null || openUrl.equals("")) intent.putExtra("openurl", url);
		// When url was filled in, openurl equals homeUrl, so handleIntent loads it once and opens
		// nothing over it.
		handleIntent(intent, url);
	}

	/**
	 * Loads homeUrl (when given) in the main web view and opens the intent's openurl over it, on
	 * the main page, reporting the opened push or retarget message; a pushed pop banner is started
	 * over the main screen. The extras are used once.
	 */
	public static void handleIntent(Intent intent, String homeUrl) {
		MainActivity main = (MainActivity) MainActivity.appContext;
		// Returning here leaves the extras in the intent, so a later call, once the main page
		// exists, still finds them.
		if (intent == null || main == null || main.pageFragment == null || main.pageFragment.webView == null) return;
		String openUrl = intent.getStringExtra("openurl");
		String openType = intent.getStringExtra("openType");
		String pushCheckIdx = intent.getStringExtra("pushCheckIdx");
		// The extras are removed before use, so the same intent handled again opens and reports
		// nothing.
		intent.removeExtra("openurl");
		intent.removeExtra("openType");
		intent.removeExtra("pushCheckIdx");
		Intent popBanner = intent.getParcelableExtra("popbanner");
		intent.removeExtra("popbanner");
		if (popBanner != null) main.startActivity(popBanner);
		if (openUrl == null) openUrl = "";
		Log.d(logTag, "handleIntent:" + openUrl);
		// There is at most one report: a retarget click for a retarget message with a URL,
		// otherwise the opened push by its index.
		if ("retarget".equals(openType) && !openUrl.equals("")) {
			main.pageFragment.checkRetarget(openUrl, "retarget_click", "");
		} else if (pushCheckIdx != null && !pushCheckIdx.equals("")) {
			main.pageFragment.checkPush(pushCheckIdx);
		}
		// Without openurl nothing loads, not even homeUrl.
		if (openUrl.equals("")) return;
		if (homeUrl != null && !homeUrl.equals("")) main.pageFragment.webView.loadUrl(homeUrl);
		// homeUrl loads first; openurl opens over it unless it is the same URL.
		if (!openUrl.equals(homeUrl)) openLink(openUrl, "", true);
	}

	/**
	 * Opens a link where it belongs: the shop pages in the main web view (showing its page when
	 * showMain), news / push / coupon and window? pages in WebviewActivity, safari / market and
	 * other schemes outside. Other byapps:// commands go to MainActivity.handleUrl with extUrl.
	 */
	public static void openLink(String url, String extUrl, boolean showMain) {
		MainActivity main = (MainActivity) MainActivity.appContext;
		if (main == null || url == null || url.equals("")) return;
		Log.d(logTag, "openLink:" + url);
		String command = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
		if (command.startsWith("shopNews")) {
			main.openWebPage(AppConfig.serverUrl + "/API6.0/news_feed.php");
		} else if (command.startsWith("shopPush")) {
			main.openWebPage(AppConfig.serverUrl + "/API6.0/push_feed.php");
		} else if (command.startsWith("shopCoupon")) {
			main.openWebPage(AppConfig.serverUrl + "/API6.0/app_coupon.php");
		} else if (command.startsWith("window?")) {
			main.openWebPage(command.substring("window?".length()));
		} else if (command.startsWith("safari?")) {
			openOutside(main, command.substring("safari?".length()));
		} else if (url.startsWith("safari://")) {
			openOutside(main, url.replaceFirst("safari://", "http://"));
		} else if (url.startsWith("byapps://")) {
			main.handleUrl(url, extUrl);
		} else if (!url.startsWith("http://") && !url.startsWith("https://") || url.contains("play.google.com/store")) {
			openOutside(main, url);
		} else if (main.pageFragment != null && main.pageFragment.webView != null) {
			if (showMain && main.viewPager != null && main.viewPager.getAdapter() != null) {
				// The main page is the pager's last item.
				main.viewPager.setCurrentItem(main.viewPager.getAdapter().getCount() - 1);
			}
			main.pageFragment.webView.loadUrl(url);
		}
	}

	private static void openOutside(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// A link that no app can open is only logged.
			Log.d(logTag, "openOutside:" + e.getMessage());
		}
	}

	/** Runs the command a popup chose (MainActivity.pendingAction) on the main screen. */
	public static void executeAction(String action) {
		MainActivity main = (MainActivity) MainActivity.appContext;
		if (main == null || action == null || action.equals("")) return;
		main.handleUrl(action, "");
	}

	/**
	 * A page reached from a retarget push reports the click; other pages are reported as retarget
	 * visits, unless the retarget ads are hidden or switched off.
	 */
	public static void checkActionPoint(String url, String apiUrl, boolean hideAD) {
		MainActivity main = (MainActivity) MainActivity.appContext;
		if (main == null || main.pageFragment == null || url == null || url.equals("")) return;
		// Only an API URL ending in /retarget-push reports a click, with the page URL's
		// byapps_mai_retarget parameter.
		if (apiUrl.endsWith("/retarget-push")) {
			main.pageFragment.checkRetarget(url, "retarget_click", getQueryParam(url, "byapps_mai_retarget"));
		} else if (!hideAD && PrefUtils.getStringPreference(main, "retarget", "N").equals("Y")) {
			main.pageFragment.checkRetarget(url, "visit", "");
		}
	}

	/** Follows the system auto-rotate setting: sensor rotation when it is on, else portrait. */
	public static void updateOrientation(Activity activity) {
		if (activity == null) return;
		// An unreadable setting counts as off, which gives portrait.
		int autoRotate = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		activity.setRequestedOrientation(autoRotate == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** Logs a debug message; with send it is also posted to app_debug.php like a crash. */
	public static void sendDebugReport(Throwable error, boolean send, String message) {
		StringBuilder report = new StringBuilder(message == null ? "" : message);
		if (error != null) {
			report.append(" - ").append(error.toString()).append("\n");
			for (StackTraceElement elem : error.getStackTrace()) {
				report.append("    at ").append(elem).append("\n");
			}
		}
		Log.d(logTag, "debug:" + report);
		final Context context = ByappsApplication.getAppContext();
		// The log line is always written; the post needs send and an application context.
		if (!send || context == null) return;
		final String crash = getDeviceInfo(context) + "(6.0) - " + report;
		final String appUid = PrefUtils.getStringPreference(context, "app_uid", "");
		StringRequest request = new StringRequest(Request.Method.POST, AppConfig.serverUrl + "/API6.0/app_debug.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(logTag, "debug report:" + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("app_id", "YOUR_APP_ID");
				params.put("app_uid", appUid);
				params.put("app_os", "android");
				params.put("crash", crash);
				params.put("byapps_core_ver", "6.0.22");
				return params;
			}
		};
		RequestQueueHolder.getInstance(context).getRequestQueue().add(request);
	}

	/** AES/CBC with a random IV in front, keyed by SHA-256 of the server's login_key; Base64. */
	public static String encrypt(String plainText, String key) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV on each call makes the same text encrypt differently each time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		// The output is the 16 IV bytes, then the ciphertext. For example, 5 bytes of text pad to
		// 16, giving 32 bytes and 44 Base64 characters.
		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String encryptedText, String key) throws Exception {
		byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first 16 bytes are the IV and the rest is the ciphertext, as encrypt writes them.
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		// SHA-256 gives 32 bytes, so the key is always AES-256, whatever the length of login_key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
