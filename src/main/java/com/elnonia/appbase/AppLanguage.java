/*
 * Translates a message into the resolved app language, prefixing "#" whenever App.isDebug() is
 * true.
 */
package com.elnonia.appbase;

import com.elnonia.utility.language.Language;

public class AppLanguage {
    public static String translate(String category, String message, Object ... params) {
        return (App.isDebug() ? "#" : "") + Language.translate(
                AppConfig.getAppLanguage(), Language.KIND_MESSAGE, category, message, params);
    }
}
