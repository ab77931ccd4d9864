/*
 * Downloads an APK through the system DownloadManager and, when the download finishes, opens the
 * package installer on it if the file matches this app. beginDownload enqueues the request and
 * keeps its ID in AppCache. onReceive, as a BroadcastReceiver, acts only on broadcasts that carry
 * that ID. On success or failure the ID is reset to 0, which makes isDownloading return false and
 * causes later broadcasts to be ignored. The install step runs only when the archive has this
 * app's package name and the same set of signing certificates.
 */
package com.elnonia.appbase;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Auto upgrade by downloading and installing the APK
 */
public class AppAutoUpgrade extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try{
            //If the downloading ID not match, we won't do anything.
            long vDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (vDownloadId != getDownloadingId()){
                return;
            }
            
            //Query the download task
            DownloadManager vDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query vQuery = new DownloadManager.Query();
            vQuery.setFilterById(vDownloadId);
            Cursor vCursor = vDownloadManager.query(vQuery);
            // No row for this ID means there is no download left to act on, so the cursor is
            // closed and nothing happens.
            if (!vCursor.moveToFirst()){
                vCursor.close();
                return;
            }
            
            //Get the status and downloaded file
            final int vStatus = vCursor.getInt(vCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String vFileName = "";
            // Uses COLUMN_LOCAL_FILENAME when the cursor has that column, otherwise a "file_path"
            // column; if neither exists, the name stays empty.
            if (vCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME) >= 0){
                vFileName = vCursor.getString(vCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }else if (vCursor.getColumnIndex("file_path") >= 0){
                vFileName = vCursor.getString(vCursor.getColumnIndex("file_path"));
            }
            vCursor.close();
            Log.i("AppAutoUpgrade", vFileName);
            
            switch(vStatus){
                case DownloadManager.STATUS_PAUSED:
                    Log.i("downloading", "STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Log.i("downloading", "STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Log.i("downloading", "STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
        	    // The ID is cleared before the file is checked, so a rejected archive is not
        	    // handled again by later broadcasts.
        	    setDownloadingId(0);
        	    
                    //Only install an APK of this app signed with the same certificates
                    if (!isSameAppArchive(context, vFileName)){
                        Log.i("AppAutoUpgrade", "Downloaded APK does not match the installed app");
                        break;
                    }
        	    
                    //Install the downloaded APK
                    final Intent vInstallIntent = new Intent(Intent.ACTION_VIEW);
                    vInstallIntent.setDataAndType(Uri.fromFile(new File(vFileName)), "application/vnd.android.package-archive"); 
                    // A receiver's context is not an activity, so the installer can only be
                    // started in a new task.
                    vInstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(vInstallIntent);  
                    break;
                case DownloadManager.STATUS_FAILED:
                    // A failed download also clears the ID, so isDownloading reports false and a
                    // new download can be started.
                    setDownloadingId(0);
                    break;
            } 
        }catch(Exception ex){
            // Any exception is printed and dropped, so it never escapes the receiver.
            ex.printStackTrace();
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////
    public static void beginDownload(Context context, String pUrl)
    {
        DownloadManager vDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri vUri = Uri.parse(pUrl);
        DownloadManager.Request vRequest = new DownloadManager.Request(vUri);
        // Before Honeycomb only the older running-notification call exists; later versions keep
        // the notification visible while running and after completion.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            vRequest.setShowRunningNotification(true);
        }else{
            vRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        vRequest.setVisibleInDownloadsUi(true);
        vRequest.setTitle(App.getAppLabel());
        vRequest.setMimeType("application/vnd.android.package-archive");
        // Storing the new ID replaces any earlier one, so only the latest download is handled in
        // onReceive.
        setDownloadingId(vDownloadManager.enqueue(vRequest));
    }
    
    public static boolean isDownloading(Context context){
        //If not downloading (no task ID), return false directly.
    	long vId = getDownloadingId();
        if (vId == 0){
            return false;
        }
        
        //Query the download task
        DownloadManager vDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query vQuery = new DownloadManager.Query();
        vQuery.setFilterById(vId);
        Cursor vCursor = vDownloadManager.query(vQuery);
        if (!vCursor.moveToFirst()){
            vCursor.close();
            return false;
        }
        
        //Check whether it is still running
        final int vStatus = vCursor.getInt(vCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        vCursor.close();
        // Only STATUS_RUNNING counts; pending or paused downloads return false even though their
        // ID is still stored.
        if (vStatus == DownloadManager.STATUS_RUNNING){
            return true;
        }
        return false;
    }
    
    ///////////////////////////////////////////////////////////////////////
    private static boolean isSameAppArchive(Context context, String pFileName){
        PackageManager vPackageManager = context.getPackageManager();
        // Reads the package name and signatures from the APK file itself without installing it; an
        // unreadable file gives null and is rejected.
        PackageInfo vArchive = vPackageManager.getPackageArchiveInfo(pFileName, PackageManager.GET_SIGNATURES);
        if (vArchive == null || vArchive.signatures == null || vArchive.signatures.length == 0
            || !context.getPackageName().equals(vArchive.packageName)){
            return false;
        }
        PackageInfo vInstalled;
        try{
            vInstalled = vPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }catch(PackageManager.NameNotFoundException ex){
            return false;
        }
        if (vInstalled.signatures == null){
            return false;
        }
        // Compares the two as sets, so order and duplicates are ignored: archive {A,B} matches
        // installed {B,A}, but {A} does not match {A,B}.
        return new HashSet<Signature>(Arrays.asList(vArchive.signatures)).equals(new HashSet<Signature>(Arrays.asList(vInstalled.signatures)));
    }
    
    private static long getDownloadingId(){
        // Kept in AppCache, which writes to SharedPreferences, so the ID survives a process
        // restart between enqueue and the completion broadcast.
        return AppCache.getLong("DownloadingId");
    }
    
    private static void setDownloadingId(long pId){
        AppCache.setLong("DownloadingId", pId);
    }
}
