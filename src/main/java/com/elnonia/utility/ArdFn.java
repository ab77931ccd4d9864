/*
 * Static Android helpers for building pressed-state and shape drawables, converting between dp and
 * px, checking connectivity, reading manifest meta-data and asset text, adjusting colour
 * brightness, decoding Base64 images and hashing the app signature. The methods hold no shared
 * state and can be called in any order. isInternetAvailable refuses to run on the main thread,
 * then asks the private probe method about each site in turn. getStatusBarHeight falls back to
 * dpToPx, and both Base64 bitmap helpers decode through ComFn.base64Decode.
 */
package com.elnonia.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ArdFn {

    /**
     * The pressed state shows the `press` resource and every other state shows `normal`.
     */
    public static void setImageButtonState(Context ctx, ImageButton button, int normal, int press) {
        StateListDrawable bg = new StateListDrawable();
        Drawable pressDrawable = ctx.getResources().getDrawable(press);
        Drawable normalDrawable = ctx.getResources().getDrawable(normal);
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the pressed entry must be added before it or it would never show.
        bg.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        bg.addState(new int[]{}, normalDrawable);
        button.setBackgroundDrawable(bg);
    }

    public static void setStatusBackground(Activity act, int color) {
        // The status bar colour can only be set from Lollipop (API 21) on; on older devices this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }



    /**
     * Gives "" when the key is missing or holds no string, and null when the lookup throws, for
     * example when the app declares no meta-data at all, so info.metaData is null.
     */
    public static String getMetaData(Context context, String key) {
        ApplicationInfo info;
        String msg = "";
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            msg = info.metaData.getString(key);
            if (msg == null) {
                msg = "";
            }
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every line gets "\n" appended, so the result always ends with a newline and "\r\n" endings
     * come back as "\n". If open fails, bufReader is still null; the close then throws inside its
     * own catch and the original exception reaches the caller.
     */
    public static String readAssetTextFile(Context cxt, String filename) throws Exception {
        StringBuilder sb = null;
        InputStream in = null;
        BufferedReader bufReader = null;
        try {
            sb = new StringBuilder();
            in = cxt.getAssets().open(filename);
            bufReader = new BufferedReader(new InputStreamReader(in, "utf-8"));

            String line;
            while((line = bufReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            try{ bufReader.close(); } catch(Exception ex) {}
        }

        return sb.toString();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasSDCard() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static GradientDrawable createShapeDrawable(int cornerRadius, int solidColor, int strokeWidth, int strokeColor) {
        final GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(cornerRadius);
        gd.setColor(solidColor);
        gd.setStroke(strokeWidth, strokeColor);
        return gd;
    }

    public static StateListDrawable createSelectorDrawable(Drawable normalDrawable, Drawable pressDrawable) {
        final StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { android.R.attr.state_pressed }, pressDrawable);
        sld.addState(new int[] {}, normalDrawable);// 这里是默认
        return sld;
    }

    /**
     * Uses the system display density and truncates, e.g. 10 dp at density 2.75 gives 27.5,
     * returned as 27; pxToDp truncates the same way.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * True whenever any network is active, even one that cannot actually reach the internet;
     * isInternetAvailable does the real reachability check.
     */
    public static boolean isNetworkOpened(Context context)
    {
        // 获得网络连接服务
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo(); // 获取活动网络连接信息
        return activeNetInfo != null;
    }

    public static boolean isInternetAvailable() {
        // Each probe can block for a network connect, so calling this on the UI thread is rejected
        // with an exception.
        if (ArdFn.isMainThread()) {
            throw new RuntimeException("Can't call it in main thread.");
        }

        List<String> webSites = new ArrayList<String>();
        webSites.add("https://www.bing.com");
        webSites.add("https://www.bing.com");
        webSites.add("https://www.google.com");
        webSites.add("https://www.baidu.com");

        // Sites are probed in list order and the loop stops at the first one that answers.
        for (String website : webSites) {
            if (isInternetAvailableAccessWebSite(website)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isInternetAvailableAccessWebSite(String webSite) {
        URL url = null;
        HttpURLConnection con;

        try {
            url = new URL(webSite);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", "Android");   //设置User-Agent
            con.setRequestProperty("connection", "close");
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestMethod("GET");
            con.connect();

            // Any status outside 500 to 504 counts as reachable: 200 and 404 give true, 503 gives
            // false, 505 gives true. Failing to connect within 5000 ms, or any other exception,
            // gives false.
            return  (con.getResponseCode() < 500) ||
                    (con.getResponseCode() > 504);
        } catch (Exception e) {
            return false;
        }
    }

    public static void threadSleep(long time) {
        try {
            // An interruption ends the sleep early and is swallowed, so the caller cannot tell.
            Thread.sleep(time);
        } catch (Exception ex) {}
    }

    public static int getBackgroundColor(View view) {
        Drawable bg = view.getBackground();
        // Only solid-colour backgrounds have a readable colour. Any other background, or a failed
        // reflective read, gives 0, which is the same value as fully transparent black.
        if (bg instanceof ColorDrawable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return ((ColorDrawable)bg).getColor();
            } else {
                // older platforms keep the color in the drawable's private state
                try {
                    // Reads the colour through the private fields mState and then mUseColor.
                    Field field = bg.getClass().getDeclaredField("mState");
                    field.setAccessible(true);
                    Object state = field.get(bg);
                    field = state.getClass().getDeclaredField("mUseColor");
                    field.setAccessible(true);
                    return field.getInt(state);
                } catch (Exception ex) {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int statusHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            // 根据资源ID获取响应的尺寸值
            statusHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        // If the resource is missing or measures zero, 25 dp converted with the system density is
        // used instead.
        if (statusHeight == 0) {
            statusHeight = dpToPx(25);
        }

        return statusHeight;
    }


    /**
     * dp转px
     * @param context
     * @param dpVal
     * @return
     */
    public static int dpToPx(Context context, int dpVal) {
        // Scales by horizontal xdpi over 160 rather than by the logical density, and rounds: with
        // xdpi 320, 10 dp becomes 20 px. pxToDp below uses the same factor but truncates.
        return Math.round(dpVal * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * px转dp
     * @param context
     * @param pxVal
     * @return
     */
    public static int pxToDp(Context context, int pxVal) {
        return (int) (pxVal / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Change the brightness of a color. Set value between -1 (darkest) and 1 (brightest).
     * 改变颜色的亮度。设置值-1(暗)和1(亮度)之间
     * @param color
     * @param fraction
     * @return
     */
    public static int changeColorBrightness(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // A negative fraction scales each channel toward 0 (red 200 at -0.5 becomes 100); a
        // positive one moves it toward 255 (red 100 at 0.5 becomes 177.5, stored as 177). Alpha is
        // dropped, and the result is clamped only at the 255 end.
        red = (int)(fraction < 0 ? red * (1 + fraction) : red + (255 - red) * fraction);
        green = (int)(fraction < 0 ? green * (1 + fraction) : green + (255 - green) * fraction);
        blue = (int)(fraction < 0 ? blue * (1 + fraction) : blue + (255 - blue) * fraction);
        return Color.rgb(
                        red > 255
                                ? 255
                                : red,
                        green > 255
                                ? 255
                                : green,
                        blue > 255
                                ? 255
                                : blue);
    }

    /**
     * Base64解码为Bitmap
     * @param base64
     * @param urlSafe
     * @return
     * @throws Exception
     */
    public  static Bitmap base64DecodeToBitmap(String base64, boolean urlSafe) throws Exception {
        // Decoding errors from ComFn propagate; decodeByteArray returns null when the bytes are
        // not an image.
        byte[] data = ComFn.base64Decode(base64, urlSafe);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Same as base64DecodeToBitmap, but any exception is turned into a null result.
     */
    public  static Bitmap base64DecodeToBitmapSafe(String base64, boolean urlSafe) {
        try {
            byte[] data = ComFn.base64Decode(base64, urlSafe);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 提取应用签名 SHA1 并 Base64 加密
     * @param context
     * @param pkgName
     * @return
     */
    public static String getAppHash(Context context, String pkgName){
        // Only the first signature is hashed with SHA-1. Base64.DEFAULT adds line breaks, so the
        // string ends with "\n". An unknown package, a failed hash or an empty signature array
        // gives "".
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs.length > 0) {
                Signature signature = signs[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                return Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
            }
        } catch (Exception ex) {

        }

        return "";
    }
}
