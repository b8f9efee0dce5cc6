/*
 * Keeps the session and per-install preference flags in one private SharedPreferences file, and
 * builds server addresses from JVM system properties. Every getter opens that file through
 * preferences(context) and reads one key with its own default. Every setter writes through
 * apply(), which updates the in-memory copy at once and saves to disk in the background. Sign-in
 * code stores the token and user id, isGuest reads the token back, and attemptLogout removes only
 * the session keys. getImageURL takes its host from getApiUrl, so both follow the same property.
 */
package com.lannenia.yovoy.network;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session and preferences kept in SharedPreferences, plus the server address settings.
 */
public class NetworkUtils {

    /**
     * Name of the single preferences file that every accessor below reads and writes, opened in
     * private mode.
     */
    private static final String PREFERENCES = "yovoy_preferences";
    /**
     * Changing any key string here makes values saved under the old key unreadable, so reads fall
     * back to their defaults.
     */
    private static final String USER_ID = "user_id";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String CODE_VALIDATED = "code_validated";
    private static final String LOGGED_VIA_SOCIAL = "logged_via_social";
    private static final String READ_TERMS_SERVICE = "read_terms_service";
    private static final String RECEIVE_NOTIFICATIONS_EMAIL = "receive_notifications_email";
    private static final String RECEIVE_NOTIFICATIONS_IN_APP = "receive_notifications_in_app";
    private static final String ALREADY_RATED_PLAY_STORE = "already_rated_play_store";

    /** Default backend base address: this machine's loopback. Overridden by the system property yovoy.api.url. */
    public static final String DEFAULT_API_URL = "http://127.0.0.1:8000/api/v1";
    /** Default place text search address. Overridden by the system property yovoy.places.url. */
    public static final String DEFAULT_PLACES_URL = "http://127.0.0.1:8000/maps/api/place/textsearch/json";

    /**
     * @return the backend base address, without a trailing slash.
     */
    public static String getApiUrl() {
        // The property is read on every call and nothing is cached, so setting it takes effect on
        // the next call.
        String url = System.getProperty("yovoy.api.url", DEFAULT_API_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return the place text search address.
     */
    public static String getPlacesUrl() {
        // Unlike getApiUrl, the value is returned as set, with no slash trimming.
        return System.getProperty("yovoy.places.url", DEFAULT_PLACES_URL);
    }

    /**
     * Turns a server media path into an absolute URL on the backend host, under /media/. Absolute URLs and empty
     * values are returned unchanged.
     */
    public static String getImageURL(String path) {
        // A null path comes back as null and an empty path comes back unchanged; only http and
        // https count as absolute.
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://"))
            return path;
        String api = getApiUrl();
        int hostEnd = api.indexOf('/', api.indexOf("//") + 2);
        // When the address has no path after the host, there is no such slash and the whole
        // address is used as the host.
        String host = hostEnd < 0 ? api : api.substring(0, hostEnd);
        // Only the prefix with a leading slash is recognized; any other path, such as "a.jpg" or
        // "/a.jpg", gets "/media/" inserted before it.
        if (path.startsWith("/media/"))
            return host + path;
        return host + "/media/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Every read and write goes through here, so all of them share the one file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * apply() returns nothing, so a failed disk write is not reported to the caller.
     */
    private static void putBoolean(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setUserId(long userId, Context context) {
        preferences(context).edit().putLong(USER_ID, userId).apply();
    }

    public static long getUserId(Context context) {
        // 0 is the answer when no user is stored, including after attemptLogout removes the key.
        return preferences(context).getLong(USER_ID, 0);
    }

    public static void setAuthorizationToken(String token, Context context) {
        preferences(context).edit().putString(AUTH_TOKEN, token).apply();
    }

    /**
     * @return the stored auth token, or null for a guest.
     */
    public static String getAuthorizationToken(Context context) {
        // Here null means the token key was never set or was removed.
        return preferences(context).getString(AUTH_TOKEN, null);
    }

    /**
     * @return true when no auth token is stored.
     */
    public static boolean isGuest(Context context) {
        String token = getAuthorizationToken(context);
        // An empty stored token also counts as a guest, not just a missing one.
        return token == null || token.isEmpty();
    }

    public static void setCodeValidated(boolean validated, Context context) {
        putBoolean(CODE_VALIDATED, validated, context);
    }

    public static boolean isCodeValidated(Context context) {
        // False until it is set, and false again after logout removes it.
        return preferences(context).getBoolean(CODE_VALIDATED, false);
    }

    public static void setLoggedViaSocial(boolean social, Context context) {
        putBoolean(LOGGED_VIA_SOCIAL, social, context);
    }

    public static boolean isLoggedViaSocial(Context context) {
        return preferences(context).getBoolean(LOGGED_VIA_SOCIAL, false);
    }

    public static void setReadTermsService(boolean read, Context context) {
        putBoolean(READ_TERMS_SERVICE, read, context);
    }

    public static boolean hasReadTermsService(Context context) {
        return preferences(context).getBoolean(READ_TERMS_SERVICE, false);
    }

    /**
     * Clears the session (token, user id, code and social flags, e-mail promo flag); tutorial, rating, in-app
     * notification and terms preferences stay.
     */
    public static void attemptLogout(Context context) {
        // All five removals go into one editor and one apply(), so they take effect together.
        preferences(context).edit().remove(AUTH_TOKEN).remove(USER_ID).remove(CODE_VALIDATED)
                .remove(LOGGED_VIA_SOCIAL).remove(RECEIVE_NOTIFICATIONS_EMAIL).apply();
    }

    public static void setReceiveNotificationsEmail(boolean receive, Context context) {
        putBoolean(RECEIVE_NOTIFICATIONS_EMAIL, receive, context);
    }

    public static boolean receiveNotificationsEmail(Context context) {
        return preferences(context).getBoolean(RECEIVE_NOTIFICATIONS_EMAIL, false);
    }

    public static void setReceiveNotifications(boolean receive, Context context) {
        putBoolean(RECEIVE_NOTIFICATIONS_IN_APP, receive, context);
    }

    public static boolean receiveNotificationsInApp(Context context) {
        // Unlike the other flags, this one defaults to true, so in-app notifications stay on until
        // the setter stores false; logout keeps this value.
        return preferences(context).getBoolean(RECEIVE_NOTIFICATIONS_IN_APP, true);
    }

    public static boolean alreadyRatedPlayStore(Context context) {
        // Not cleared by attemptLogout, so the rating answer outlives a sign-out.
        return preferences(context).getBoolean(ALREADY_RATED_PLAY_STORE, false);
    }

    public static void setAlreadyRatedPlayStore(boolean rated, Context context) {
        putBoolean(ALREADY_RATED_PLAY_STORE, rated, context);
    }

    public static boolean showTutorialOverview(Context context) {
        // Tutorial keys are literal strings rather than constants, so the getter and setter must
        // spell them the same; each one defaults to true, so its tutorial shows until the setter
        // stores false.
        return preferences(context).getBoolean("show_tutorial_overview", true);
    }

    public static void setShowTutorialOverview(boolean show, Context context) {
        putBoolean("show_tutorial_overview", show, context);
    }

    public static boolean showTutorialProductInfo(Context context) {
        return preferences(context).getBoolean("show_tutorial_product_info", true);
    }

    public static void setShowTutorialProductInfo(boolean show, Context context) {
        putBoolean("show_tutorial_product_info", show, context);
    }

    public static boolean showTutorialCategories(Context context) {
        return preferences(context).getBoolean("show_tutorial_categories", true);
    }

    public static void setShowTutorialCategories(boolean show, Context context) {
        putBoolean("show_tutorial_categories", show, context);
    }

    public static boolean showTutorialShoppingCart(Context context) {
        return preferences(context).getBoolean("show_tutorial_shopping_cart", true);
    }

    public static void setShowTutorialShoppingCart(boolean show, Context context) {
        putBoolean("show_tutorial_shopping_cart", show, context);
    }

    public static boolean showTutorialProductInfoDetail(Context context) {
        return preferences(context).getBoolean("show_tutorial_product_info_detail", true);
    }

    public static void setShowTutorialProductInfoDetail(boolean show, Context context) {
        putBoolean("show_tutorial_product_info_detail", show, context);
    }

    public static boolean showTutorialOrderList(Context context) {
        return preferences(context).getBoolean("show_tutorial_order_list", true);
    }

    public static void setShowTutorialOrderList(boolean show, Context context) {
        putBoolean("show_tutorial_order_list", show, context);
    }

    public static boolean showTutorialMap(Context context) {
        return preferences(context).getBoolean("show_tutorial_map", true);
    }

    public static void setShowTutorialMap(boolean show, Context context) {
        putBoolean("show_tutorial_map", show, context);
    }

    public static boolean showTutorialMapTracking(Context context) {
        return preferences(context).getBoolean("show_tutorial_map_tracking", true);
    }

    public static void setShowTutorialMapTracking(boolean show, Context context) {
        putBoolean("show_tutorial_map_tracking", show, context);
    }
}
