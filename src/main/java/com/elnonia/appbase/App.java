/*
 * Application subclass that, at process start, installs a crash logger, keeps the application
 * context in a static field and loads two message translation files from assets. The static
 * helpers depend on onCreate having set that context: the package lookups, the debug check and,
 * through AppConfig, the encryption helpers. Uncaught exceptions are written to a size-limited log
 * in AppConfig and then passed to the default handler that was installed before. A synchronized
 * in-memory map and counter give process-wide shared storage that is lost when the process ends.
 */
package com.elnonia.appbase;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elnonia.utility.ArdFn;
import com.elnonia.utility.ComFn;
import com.elnonia.utility.language.Language;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application class with global helpers.
 */
public class App extends Application
{
    public static String getAppCode()
    {
        return "OCARD";
    }
    
    public static String getAppName()
    {
        return "OLOConsumerAndroid";
    }  
    
    
    
    //The global context
    private static Context                  mContext = null;
    
    //The previous default uncaught exception handler
    private Thread.UncaughtExceptionHandler mUEHandler;
    
    @Override
    public void onCreate(){
        super.onCreate();
       
        //Install the uncaught exception handler
        mUEHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                App.this.handleUncaughtException(thread, e);
            }
        });
        
        // The application context is kept rather than an activity, so the static helpers can use
        // it for the whole life of the process.
        mContext = getApplicationContext();
        
        //Load the language files
        Language.clear();
        // Each file is loaded in its own try block, so a missing or bad file is only logged and
        // the other file still loads.
        try{
            String vContent = ArdFn.readAssetTextFile(this, "Language/zhcn_message.txt");
            Language.addFile(vContent, Language.LANGUAGE_SIMPLE_CHINESE, Language.KIND_MESSAGE);
        }catch(Exception ex){
            Log.i("Application", ex.getMessage()); 
        }
        
        try{
            String vContent = ArdFn.readAssetTextFile(this, "Language/zhtw_message.txt");
            Language.addFile(vContent, Language.LANGUAGE_TAIWAN_CHINESE, Language.KIND_MESSAGE);
        }catch(Exception ex){
            Log.i("Application", ex.getMessage()); 
        }
    }
    
    /**
     * To handle the error
     */
    private void handleUncaughtException(Thread thread, Throwable e){
        String vText;
        
        e.printStackTrace();
        //Prepend the error to the error log
        vText  = ComFn.dateTimeToString(new Date(), "yyyy/MM/dd HH:mm:ss") + "\n";
        vText += e.toString() + "\n";
        for (StackTraceElement stackTraceElement : e.getStackTrace()){
            vText += stackTraceElement.toString() + "\n";
        }
        vText += "\n";
        vText += AppConfig.getErrorLog();
        // Once the combined text passes 5000 characters it is cut to its first 2000, which keeps
        // the newest part; for example, a 1500-character entry plus a 4000-character log makes
        // 5500, trimmed to 2000.
        if (vText.length() > 5000){
            vText = vText.substring(0,  2000);
        }
        AppConfig.setErrorLog(vText);
        
        //Pass on to the previous handler
        mUEHandler.uncaughtException(thread, e);
    }
     
    /**
     * To expose the global context
     */
    public static Context getContext(){
        return mContext;
    }
    
    /**
     * To retrieve application version name.
     */
    public static String getVersionName() {
        PackageInfo vPackageInfo;
        
        // This method and the next two call getContext, so they work only after onCreate has run;
        // any lookup failure becomes a RuntimeException carrying the cause's message.
        try {
            vPackageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (Exception ex) {
            throw new RuntimeException("Can't get app version name(" + ex.getMessage() + ")");
        }
        return vPackageInfo.versionName;
    }
    
    /**
     * To retrieve application version code.
     */
    public static int getVersionCode() {
        PackageInfo vPackageInfo;
        
        try {
            vPackageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (Exception ex) {
            throw new RuntimeException("Can't get app version code(" + ex.getMessage() + ")");
        }
        return vPackageInfo.versionCode;
    }
    
    /**
     * To retrieve application package name
     */
    public static String getAppPackageName() {
        PackageInfo vPackageInfo;
        
        try {
            vPackageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (Exception ex) {
            throw new RuntimeException("Can't get app package name(" + ex.getMessage() + ")");
        }
        return vPackageInfo.packageName;
    }
    
    /**
     * To retrieve application label 
     */
    public static String getAppLabel() {
        PackageManager vPackageManager = null;
        ApplicationInfo vApplicationInfo;
        
        try {
            // Resolves the label through the package manager from the application info; a failure
            // in either step becomes a RuntimeException.
            vApplicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0);
            vPackageManager = getContext().getPackageManager();
            return vPackageManager.getApplicationLabel(vApplicationInfo).toString();
        } catch (Exception ex) {
            throw new RuntimeException("Can't get app label(" + ex.getMessage() + ")");
        }
    }
    
    /**
     * Is it in debug version?
     */
    public static boolean isDebug()
    {
        // Compares the BUILD_TYPE value from ArdFn.getMetaData with "DEBUG"; the literal is on the
        // left so a null value gives false instead of an exception.
        return ("DEBUG".equals(ArdFn.getMetaData(mContext, "BUILD_TYPE")));
    }
    
    /**
     * Plain static flag with no synchronization; it starts as false again whenever the process
     * restarts.
     */
    private static boolean mStartupFromInitActivity = false;
    public static boolean isStartupFromInitActivity(){
        return mStartupFromInitActivity;
    }
    public static void setStartupFromInitActivity(boolean pValue){
        mStartupFromInitActivity  = pValue;
    }
    
    /**
     * To encrypt the text using the encrypted key
     */
    public static String encryptString(String pStr) throws Exception
    {
        // Converts text to UTF-8 bytes, encrypts them with encryptByte and Base64-encodes the
        // result; decryptString undoes these steps in reverse order.
        return ComFn.base64Encode(encryptByte(ComFn.utf8Encode(pStr)), true);
    }
 
    /**
     * To decrypt the text using the encrypted key
     */
    public static String decryptString(String pStr) throws Exception
    {
        // Null, empty or non-Base64 input, and input that decodes to no bytes, all give an empty
        // string instead of an error; only failures in decryptByte or UTF-8 decoding reach the
        // caller.
        if (pStr == null || pStr.equals(""))
        {
            return "";
        }
        
        byte[] vBuf = null;
        try
        {
            vBuf = ComFn.base64Decode(pStr, true);
        }
        catch(Exception ex)
        {
            vBuf = null;
        }
        if (vBuf == null || vBuf.length == 0)
        {
            return "";
        }
        vBuf = decryptByte(vBuf);
        return ComFn.utf8Decode(vBuf);
    }
    
    /**
     * To encrypt byte array using the encrypted key.
     */
    public static byte[] encryptByte(byte[] pBuf) throws Exception
    {
        // The same AppConfig value is passed for both arguments, and decryptByte passes it the
        // same way, so bytes encrypted here decrypt there.
        return ComFn.encryptByte(pBuf, AppConfig.getEncryptKey(), AppConfig.getEncryptKey());
    }
    
    /**
     * To decrypt byte array using the encrypted key.
     */
    public static byte[] decryptByte(byte[] pBuf) throws Exception
    {
        return ComFn.decryptByte(pBuf, AppConfig.getEncryptKey(), AppConfig.getEncryptKey());
    }
    
    //Global key/value store
    private static int mGlobalKey = 0;
    public static synchronized int getGlobalKey(){
        // Increments before returning, so the first key is 1; because the method is synchronized,
        // concurrent callers get distinct values until the int wraps.
        mGlobalKey++;
        return mGlobalKey;
    }
    
    private static Map<String, Object> mGlobalDataList = new HashMap<String, Object>();
    public static synchronized Object getGlobalValue(String pKey){
        // Returns null both when the key is absent and when null was stored under it.
        if (mGlobalDataList.containsKey(pKey)){
            return mGlobalDataList.get(pKey);
        }else{
            return null;
        }
    }
    
    public static synchronized void setGlobalValue(String pKey, Object pData){
        mGlobalDataList.put(pKey, pData);
    }
    
    public static synchronized void removeGlobalValue(String pKey){
        if (mGlobalDataList.containsKey(pKey)){
            mGlobalDataList.remove(pKey);
        }
    }
    
    /**
     * Builds a new list, so callers can change it without affecting the map; an empty prefix
     * matches every key, and the order follows the HashMap.
     */
    public static synchronized List<String> getAllGlobalKeys(String pPrefix){
        List<String> vKeys = new ArrayList<String>();
        for (String vKey : mGlobalDataList.keySet()){
            if (vKey.startsWith(pPrefix)){
                vKeys.add(vKey);
            }
        }
        return vKeys;
    }
}
