/*
 * Keeps app settings in the default shared preferences, storing every key under the "AppConfig."
 * prefix, and reads build-time values through ArdFn.getMetaData into lazily filled static fields.
 * Getters and setters funnel into getData and setData, which share the mKeyValueList map so values
 * written in this process are read back from memory. Web cache, web file and web route entries add
 * a second prefix so the bulk methods can find or remove them by scanning all preference keys.
 * Routes are stored together as one JSON array string and rebuilt into WebRouteData objects on
 * each read. getAppLanguage resolves a stored code or the device locale to one of en, fr, zhcn or
 * zhtw.
 */
package com.elnonia.appbase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnonia.utility.ArdFn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {
    private static final String KEY_PREFIX = "AppConfig.";
    private static final String WEB_CACHE_PREFIX = "WebCache.";
    private static final String WEB_FILE_PREFIX = "WebFile.";
    private static final String WEB_ROUTE_PREFIX = "WebRoute.";

    /**
     * Metadata values cached after the first lookup; null means not yet read, so each is fetched
     * once per process unless getMetaData itself returns null.
     */
    private static String mWebApiUrl;
    private static String mEncryptKey;
    private static String mEncryptVersion;
    private static String mCompanyCode;
    private static String mCompanyCopyRight;

    public static String getWebApiUrl() {
        if (mWebApiUrl == null) {
            mWebApiUrl = ArdFn.getMetaData(App.getContext(), "WEB_API_URL");
            // The debug URL replaces the release one only when App.isDebug() is true and the debug
            // metadata value is non-empty; either way the result is then cached.
            if (App.isDebug() && !"".equals(ArdFn.getMetaData(App.getContext(), "DEBUG_WEB_API_URL"))) {
                mWebApiUrl = ArdFn.getMetaData(App.getContext(), "DEBUG_WEB_API_URL");
            }
        }

        return mWebApiUrl;
    }

    public static String getWebToken() {
        // Stored without the web cache prefix, so getAllWebCacheData does not return it.
        return getData("WebToken");
    }

    public static void setWebToken(String webToken) {
        setData("WebToken", webToken);
    }

    public static String getEncryptKey() {
        if (mEncryptKey == null) {
            mEncryptKey = ArdFn.getMetaData(App.getContext(), "ENCRYPT_KEY");
        }

        return mEncryptKey;
    }

    public static String getEncryptVersion() {
        if (mEncryptVersion == null) {
            mEncryptVersion = ArdFn.getMetaData(App.getContext(), "ENCRYPT_VERSION");
        }

        return mEncryptVersion;
    }

    public static String getAppLanguage() {
        String result = AppConfig.getAppLanguageCode();
        // A stored code already in the supported set is returned as is; any other value, including
        // an unset one, falls through to the device locale.
        if ("en".equals(result)) {
            // dont need to translate
        } else if ("fr".equals(result)) {
            // dont need to translate
        } else if ("zhcn".equals(result)) {
            // dont need to translate
        } else if ("zhtw".equals(result)) {
            // dont need to translate
        } else {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // A null language or country falls back to English instead of being lowercased.
            if (language == null || country == null) {
                result = "en";
            } else {
                language = language.toLowerCase();
                country = country.toLowerCase();

                if ("en".equals(language)) {
                    result = "en";
                } else if ("zh".equals(language)) {
                    if ("cn".equals(country)) {
                        result = "zhcn";
                    } else if ("tw".equals(country)) {
                        result = "zhtw";
                    } else {
                        result = "zhtw";
                    }
                } else if ("fr".equals(language)) {
                    result = "fr";
                } else {
                    result = "en";
                }
            }
        }

        return result;
    }

    public static String getAppLanguageCode() {
        return getData("Language");
    }

    public static void setAppLanguageCode(String value) {
        setData("Language", value);
    }

    public static String getMenuLanguage() {
        String result = AppConfig.getMenuLanguageCode();
        if ("en".equals(result)) {
            // dont need to translate
        } else if ("fr".equals(result)) {
            // dont need to translate
        } else if ("zhcn".equals(result)) {
            // dont need to translate
        } else if ("zhtw".equals(result)) {
            // dont need to translate
        } else {
            // Falls back to the stored app language code as stored, not to the locale-resolved
            // result of getAppLanguage.
            result = AppConfig.getAppLanguageCode();
        }

        return result;
    }

    public static String getMenuLanguageCode() {
        return getData("MenuLanguage");
    }

    public static void setMenuLanguageCode(String value) {
        setData("MenuLanguage", value);
    }

    public static String getCompanyCode() {
        if (mCompanyCode == null) {
            mCompanyCode = ArdFn.getMetaData(App.getContext(), "COMPANY_CODE");
        }

        return mCompanyCode;
    }

    public static String getCompanyCopyRight() {
        if (mCompanyCopyRight == null) {
            mCompanyCopyRight = ArdFn.getMetaData(App.getContext(), "COMPANY_COPY_RIGHT");
        }

        return mCompanyCopyRight;
    }

    public static String getWeiXinAppId() {
        try {
            // The cached value is passed through App.decryptString; any exception it throws yields
            // an empty string.
            return App.decryptString(getWebCacheData("WeiXinAppId"));
        } catch (Exception ex) {
            return "";
        }
    }

    public static String getWeiXinSecret() {
        try {
            return App.decryptString(getWebCacheData("WeiXinSecret"));
        } catch (Exception ex) {
            return "";
        }
    }

    public static String getDebugUrl() {
        return getData("DebugUrl");
    }

    public static void setDebugUrl(String value) {
        setData("DebugUrl", value);
    }

    public static String getLocation() {
        // This and the following colour, token and log values sit under the web cache prefix, so
        // getAllWebCacheData returns them too.
        return AppConfig.getWebCacheData("Location");
    }

    public static void setLocation(String value) {
        setWebCacheData("Location", value);
    }

    public static String getErrorLog() {
        return AppConfig.getWebCacheData("ErrorLog");
    }

    public static void setErrorLog(String value) {
        setWebCacheData("ErrorLog", value);
    }

    public static String getDeviceToken() {
        return AppConfig.getWebCacheData("DeviceToken");
    }

    public static void setDeviceToken(String value) {
        setWebCacheData("DeviceToken", value);
    }

    public static String getPrimaryColor() {
        return AppConfig.getWebCacheData("PrimaryColor");
    }

    public static void setPrimaryColor(String value) {
        setWebCacheData("PrimaryColor", value);
    }

    public static String getPrimaryDarkColor() {
        return AppConfig.getWebCacheData("PrimaryDarkColor");
    }

    public static void setPrimaryDarkColor(String value) {
        setWebCacheData("PrimaryDarkColor", value);
    }

    public static String getWebCacheData(String key) {
        return getData(WEB_CACHE_PREFIX + key);
    }

    public static void setWebCacheData(String key, String value) {
        setData(WEB_CACHE_PREFIX + key, value);
    }

    public static Map<String, String> getAllWebCacheData() {
        // Reads preferences directly, so it sees every stored web cache key, not only ones set in
        // this process; for example "AppConfig.WebCache.Location" is returned under "Location".
        Map<String, ?> allData = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getAll();
        Map<String, String> list = new HashMap<String, String>();
        Set<String> keys = allData.keySet();

        for (String key : keys) {
            if (key.startsWith(KEY_PREFIX + WEB_CACHE_PREFIX)) {
                String name = key.substring(KEY_PREFIX.length() + WEB_CACHE_PREFIX.length());

                // Values go through toString, so a non-string preference under this prefix is
                // still returned as text.
                list.put(name, allData.get(key).toString());
            }
        }

        return list;
    }

    public static String getWebFileData(String key) {
        return getData(WEB_FILE_PREFIX + key);
    }

    public static void setWebFileData(String key, String value) {
        setData(WEB_FILE_PREFIX + key, value);
    }

    public static void deleteWebFile(String key) {
        Map<String, ?> allData = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getAll();
        Set<String> keys = allData.keySet();

        // Matching is by prefix, so deleting "logo" removes both "AppConfig.WebFile.logo" and
        // "AppConfig.WebFile.logoSmall".
        key = KEY_PREFIX + WEB_FILE_PREFIX + key;

        for (String fullKey : keys) {
            if (fullKey.startsWith(key)) {
                deleteData(fullKey);
            }
        }
    }

    public static void setWebRoutes(List<WebRouteData> list) {
        JSONArray jArray = new JSONArray();

        // An entry whose fields cannot be put into its JSON object is skipped instead of failing
        // the whole save.
        for (WebRouteData data : list) {
            try {
                JSONObject jData = new JSONObject();

                jData.put("key", data.getKey());
                jData.put("name", data.getName());
                jData.put("url", data.getUrl());
                jData.put("iconBase64", data.getIconBase64());

                jArray.put(jData);
            } catch (Exception ex2) {
                // ignore
            }
        }

        // The whole list is written as one JSON array under a single key, replacing any routes
        // stored before.
        setData(WEB_ROUTE_PREFIX + "Data", jArray.toString());
    }

    public static List<WebRouteData> getWebRoutes() {
        List<WebRouteData> list = new ArrayList<WebRouteData>();

        // If nothing is stored or the JSON cannot be parsed, the exception is swallowed; a missing
        // field stops the loop, so the list holds only the routes read before the failure,
        // possibly none.
        try {
            String data = getData(WEB_ROUTE_PREFIX + "Data");
            JSONArray jArray = new JSONArray(data);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jData = jArray.getJSONObject(i);
                WebRouteData route = new WebRouteData();

                route.setKey(jData.getString("key"));
                route.setName(jData.getString("name"));
                route.setUrl(jData.getString("url"));
                route.setIconBase64(jData.getString("iconBase64"));

                list.add(route);
            }
        } catch (Exception ex2) {
            // ignore
        }

        return list;
    }

    /**
     * Holder for one route; fields start as empty strings, so getters return null only after a
     * setter was given null.
     */
    public static class WebRouteData {
        private String mKey;
        private String mName;
        private String mUrl;
        private String mIconBase64;

        public WebRouteData() {
            mKey = "";
            mName = "";
            mUrl = "";
            mIconBase64 = "";
        }

        public String getKey() {
            return mKey;
        }
        public void setKey(String value) {
            mKey = value;
        }

        public String getName() {
            return mName;
        }
        public void setName(String value) {
            mName = value;
        }

        public String getUrl() {
            return mUrl;
        }
        public void setUrl(String value) {
            mUrl = value;
        }

        public String getIconBase64() {
            return mIconBase64;
        }
        public void setIconBase64(String value) {
            mIconBase64 = value;
        }
    }

    /**
     * Compares keys ignoring case through toUpperCase and returns the first match in stored order,
     * or null when none matches; each call re-reads and re-parses the stored list.
     */
    public static WebRouteData getWebRoute(String key) {
        for (WebRouteData data : getWebRoutes()) {
            if (data.getKey().toUpperCase().equals(key.toUpperCase())) {
                return data;
            }
        }

        return null;
    }

    public static void deleteAllWebRoute() {
        Map<String, ?> allData = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getAll();
        Set<String> keys = allData.keySet();

        for (String key : keys) {
            // Removes the Data entry along with any other route key, and deleteData also drops its
            // in-memory copy, so getWebRoutes then returns an empty list.
            if (key.startsWith(KEY_PREFIX + WEB_ROUTE_PREFIX)) {
                deleteData(key);
            }
        }
    }

    /**
     * In-process cache keyed without KEY_PREFIX; it is filled only by setData, never by reads, and
     * lasts as long as the process.
     */
    private static Map<String, String> mKeyValueList = new HashMap<String, String>();

    private static String getData(String key) {
        // A value written in this process is served from memory; otherwise preferences supply it,
        // with "" as the default for a missing key.
        if (mKeyValueList.containsKey(key)) {
            return mKeyValueList.get(key);
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            String value = settings.getString(KEY_PREFIX + key, "");

            if (value == null) {
                // Normalises a null from preferences so callers can compare the result without
                // null checks.
                value = "";
            }

            return value;
        }
    }

    private static void setData(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(KEY_PREFIX + key, value);
        // commit writes synchronously and the cache is updated after that call whatever it
        // returns; a null value is cached as null, so getData later returns null for that key.
        editor.commit();

        mKeyValueList.put(key, value);
    }

    // key is the full preference key, including KEY_PREFIX
    private static void deleteData(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(key);
        editor.commit();

        mKeyValueList.remove(key);
        // the in-memory cache is keyed without the prefix
        if (key.startsWith(KEY_PREFIX)) {
            mKeyValueList.remove(key.substring(KEY_PREFIX.length()));
        }
    }
}
