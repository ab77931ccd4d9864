/*
 * String key/value store kept in the app's default SharedPreferences under the "AppCache." prefix,
 * with an in-memory map in front of it. Writes go to SharedPreferences with a synchronous commit
 * and then to the map. Reads check the map first and fall back to SharedPreferences, where a
 * missing key reads as an empty string. The typed getters and setters all convert through text, so
 * every value is stored as a string.
 */
package com.elnonia.appbase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnonia.utility.ComFn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The application cache.
 */
public class AppCache
{    
    private final static String KEY_PREFIX = "AppCache.";    
    private static int mKeySeed = 0;
    /**
     * Filled only by setData, so a value read from SharedPreferences is looked up there again on
     * each read.
     */
    private static Map<String, String> mKeyValueList = new HashMap<String, String>();
    
    //////////////////////////////////////////////////////////////////////////
    /**
     * To get data from cache
     */
    private static String getData(String pKey){
        if (mKeyValueList.containsKey(pKey)){
            return mKeyValueList.get(pKey);
        }
        SharedPreferences vPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // A key that was never written reads as an empty string, which getBoolean treats as false.
        return vPrefs.getString(KEY_PREFIX + pKey, "");
    }
    
    /**
     * To add data into cache
     */
    private static void setData(String pKey, String pData){
        SharedPreferences.Editor vEditor = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
        vEditor.putString(KEY_PREFIX + pKey, pData);
        // commit blocks until the value is stored, and the map is updated only after that.
        vEditor.commit();
        mKeyValueList.put(pKey, pData);
    }
    
    /**
     * To remove one key/value from preference.
     */
    public static void remove(String pKey){
        SharedPreferences.Editor vEditor = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
        vEditor.remove(KEY_PREFIX + pKey);
        vEditor.commit();
        mKeyValueList.remove(pKey);
    }
    
    /**
     * To clear all data from cache
     */
    public static void clear(){
        SharedPreferences vPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        for(String vKey : vPrefs.getAll().keySet()){            
            if (vKey.startsWith(KEY_PREFIX)){
                SharedPreferences.Editor vEditor = vPrefs.edit();
                // Prefixed keys are overwritten with empty strings rather than removed, which
                // getData treats the same as missing; keys without the prefix are left alone.
                vEditor.putString(vKey, "");
                vEditor.commit();
            }
        }
        mKeyValueList.clear();
    }
    
    /**
     * To create the key
     */
    public static String createKey(){
        mKeySeed++;
        // Combines the current milliseconds with a per-process counter, for example "<millis>_3"
        // on the third call, so two keys made in the same millisecond still differ.
        return System.currentTimeMillis() + "_" + mKeySeed;
    }
    
    /**
     * To expose data
     */
    public static String getString(String pKey){
        return getData(pKey);
    }
    
    public static void setString(String pKey, String pValue){
        setData(pKey, pValue);
    }
    
    public static int getInt(String pKey){
        return ComFn.stringToInt(getData(pKey));
    }
    
    public static void setInt(String pKey, int pValue){
        setData(pKey, "" + pValue);
    }
    
    public static long getLong(String pKey){
        return ComFn.stringToLong(getData(pKey));
    }
    
    public static void setLong(String pKey, long pValue){
        setData(pKey, "" + pValue);
    }
    
    public static boolean getBoolean(String pKey){
        // Anything other than exactly "Y", including a missing key, gives false.
        return getData(pKey).equals("Y");
    }
    
    /**
     * Stores "Y" or "N", which getBoolean reads back.
     */
    public static void setBoolean(String pKey, boolean pValue){
        setData(pKey, pValue ? "Y" : "N");
    }
    
    public static BigDecimal getDecimal(String pKey){
        return ComFn.stringToDecimal(getData(pKey));
    }
    
    public static void setDecimal(String pKey, BigDecimal pValue){
        // A null value is stored as the text "null".
        setData(pKey, "" + pValue);
    }
}
