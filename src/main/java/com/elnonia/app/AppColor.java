/*
 * Resolves the app's primary and dark primary colors. A non-empty value from AppConfig is parsed
 * as a color string, with a leading "#" added when it is absent. An empty value falls back to the
 * color resource.
 */
package com.elnonia.app;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.elnonia.appbase.AppConfig;

public class AppColor {
    static public int getPrimaryColor(Context context) {
        if (AppConfig.getPrimaryColor().equals("")) {
            return ContextCompat.getColor(context, R.color.colorPrimary);
        } else {
            // Example: "3F51B5" becomes "#3F51B5". Color.parseColor throws
            // IllegalArgumentException for text it cannot parse.
            return Color.parseColor((AppConfig.getPrimaryColor().startsWith("#") ? "" : "#") + AppConfig.getPrimaryColor());
        }
    }

    static public int getPrimaryDarkColor(Context context) {
        if (AppConfig.getPrimaryDarkColor().equals("")) {
            return ContextCompat.getColor(context, R.color.colorPrimaryDark);
        } else {
            // Same rule as the primary color, using the dark config value and the colorPrimaryDark
            // resource.
            return Color.parseColor((AppConfig.getPrimaryDarkColor().startsWith("#") ? "" : "#") + AppConfig.getPrimaryDarkColor());
        }
    }
}
