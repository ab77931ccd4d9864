/*
 * Gets one device location fix through Google Play Services' fused location provider and reports
 * it to the caller's listener. locate must run on the main thread. It checks Play Services, builds
 * and connects a GoogleApiClient, can show a progress dialog, and starts a background thread that
 * waits about ten seconds. The client's callbacks are routed to the private handlers, which either
 * request location updates or end the attempt. Every ending goes through complete, which notifies
 * the listener and then removes the updates, the client and the dialog; mGoogleApiClient becoming
 * null is the shared signal that the attempt is over.
 */
package com.elnonia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elnonia.appbase.AppConfig;
import com.elnonia.appbase.AppLanguage;
import com.elnonia.utility.ArdFn;

import org.json.JSONObject;

/**
 * Location library (Google version)
 */

public class VewGoogleLocation
{
    //The error code 
    public static final int STATUS_OK            = 0;       //No any error 
    public static final int STATUS_ERROR         = 1;       //General error
    public static final int STATUS_CONFIG_INVALID= 2;       //Play Services not available or permission not allowed
    public static final int STATUS_CONNECT_FAILED= 3;       //Can't connect Google service
    /**
     * Reported only when no other ending has cleared the client within the wait loop in locate.
     */
    public static final int STATUS_TIMEOUT       = 4;   
 
    //The current class name for language
    private static String CLASS_NAME =  "VewGoogleLocation";
   
    /**
     * Complete listener
     */
    public interface CompleteListener
    {
        /**
         * With STATUS_OK, pMessage is empty and pObject holds the location JSON; the error codes
         * pass a translated message, or an exception message, with a null object.
         */
        void onComplete(int pCode, String pMessage, JSONObject pObject);
    }
        
    private static VewGoogleLocation     mInstance = null;
    private VewGoogleLocation            me = this;
    private Context                      mContext = null;
    private CompleteListener             mCompleteListener = null;
    private DlgProgress                  mDlgProgress = null;
    /**
     * Volatile because the timeout thread polls it from another thread; complete setting it to
     * null is what ends that loop early.
     */
    private volatile GoogleApiClient     mGoogleApiClient = null;
    /**
     * Set only while updates are requested, so complete knows whether removeLocationUpdates is
     * needed.
     */
    private LocationListener             mLocationListener = null;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Returns true below Android 6.0, where permissions are granted at install, or when either
     * fine or coarse location is already granted. Otherwise it asks for fine location and returns
     * false at once; the answer arrives later in the activity's permission-result callback with
     * request code MY_PERMISSIONS_REQUEST_LOCATION, so pContext must be an Activity.
     */
    public static boolean checkPermission(Context pContext){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(pContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(pContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        
        ActivityCompat.requestPermissions((Activity)pContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        return false;
    }
    
    /**
     * The short cut for language
     */
    private static String getLang(String pKey, Object ... pParams){
        return AppLanguage.translate(CLASS_NAME, pKey, pParams);
    }
    
    /**
     * To locate device now.
     * @param pContext      The context
     * @param pShowProgress Do you want to show progress dialog?
     * @param pListener     Called when locating completes
     */
    public void locate(Context pContext, boolean pShowProgress, CompleteListener pListener){
        // Any other thread gets an exception; the timeout result below is also posted to the main
        // looper so it runs there.
        if (!ArdFn.isMainThread()){
            throw new RuntimeException("Please call it in main thread");
        }
        // Stored before the Play Services check because complete needs the listener even for that
        // early failure.
        mContext = pContext;
        mCompleteListener = pListener;
        
        //Can use the google api
        int vResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pContext);
        if (vResultCode != ConnectionResult.SUCCESS){
            // On a first attempt, or after an earlier one has ended, mGoogleApiClient is still
            // null here, so complete only calls the listener; no timeout thread is started on this
            // path.
            me.complete(STATUS_CONFIG_INVALID, getLang("Google Play Services is not available."), null);
            return;
        }
        
        //Connect google api client
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(@Nullable android.os.Bundle connectionHint)
                {
                    me.GoogleApiClient_onConnected(connectionHint);
                }

                @Override
                public void onConnectionSuspended(int cause)
                {
                    me.GoogleApiClient_onConnectionSuspended(cause);
                }
 
            })
            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
            {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult result)
                {
                    me.GoogleApiClient_onConnectionFailed(result);
                }
            })
            .addApi(LocationServices.API)
            .build();
        // connect returns at once; the outcome arrives later through onConnected or
        // onConnectionFailed above.
        mGoogleApiClient.connect();
        
        //Show progress dialog
        if (pShowProgress){
            mDlgProgress = DlgProgress.show(mContext);
        }
        
        //To check timeout
        (new Thread(new Runnable(){
            @Override
            public void run()
            {
                int vCount = 0;
                // Sleeps 10 ms up to 1000 times, about ten seconds, and stops early as soon as
                // complete has cleared the client.
                while (vCount < 1000 && mGoogleApiClient != null) {
                    try{     
                      Thread.sleep(10);
                    }catch(InterruptedException error){
                      error.printStackTrace();        
                    }
                    vCount++;
                }
                // vCount reaches 1000 only when the client was still set on every check, so the
                // timeout is reported only if no other ending came first; the zero-delay post runs
                // complete on the main thread.
                if (vCount >= 1000){
                    Handler vHandler = new Handler(Looper.getMainLooper());
                    vHandler.postDelayed(new Runnable() {
                      public void run() {
                          me.complete(STATUS_TIMEOUT, getLang("Locate timeout."), null);
                      }
                    }, 0);
                }
            }
        })).start();
    }
    
    /**
     * To complete find
     */
    synchronized private void complete(int pStatusCode, String pMessage, JSONObject pObject){
        // The listener is called before any cleanup. When mGoogleApiClient is already null the
        // rest of the method is skipped, so a later call only reaches the listener.
        mCompleteListener.onComplete(pStatusCode, pMessage, pObject);
        if (mGoogleApiClient == null){
            return;
        }
        if (mLocationListener != null){
            // Updates are removed while the client is still connected, which is why this step
            // comes before disconnect.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            mLocationListener = null;
        }
        if (mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        if (mDlgProgress != null){
            mDlgProgress.dismiss();
        }   
    }
      
    /**
     * Event on GoogleApiClient connected
     */
    private void GoogleApiClient_onConnected(@Nullable android.os.Bundle connectionHint){
        // Permission may have changed since locate started, so it is checked again here; either
        // fine or coarse location is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            me.complete(STATUS_CONFIG_INVALID, getLang("Permission not allowed."), null);
            return;
        }

        LocationRequest vLocationRequest = new LocationRequest();
        // Asks for a high-accuracy fix about once a second. The first fix ends the attempt,
        // because its handler calls complete, and complete removes these updates.
        vLocationRequest.setInterval(1000);
        vLocationRequest.setFastestInterval(1000);
        vLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationListener = new LocationListener(){
            @Override
            public void onLocationChanged(Location pLocation) {
                me.GoogleApiClient_onLocationChanged(pLocation, this);
            }
        };
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, vLocationRequest, mLocationListener);
    }
    
    private void GoogleApiClient_onConnectionSuspended(int cause){
        
    }
    
    /**
     * Event on GoogleApiClient connection failed
     */
    private void GoogleApiClient_onConnectionFailed(@NonNull ConnectionResult result){
        me.complete(STATUS_CONNECT_FAILED, getLang("Can't connect Google location services."), null);
    }
    
    //Event on Google API location update
    private void GoogleApiClient_onLocationChanged(Location pLocation, LocationListener pListener){        
        JSONObject vObject = new JSONObject();
        try{
            vObject.put("type", "auto");
            // Coordinates are stored as strings, so latitude 22.5 becomes "22.5", giving
            // {"type":"auto","latitude":"22.5",...}.
            vObject.put("latitude", "" + pLocation.getLatitude());
            vObject.put("longitude", "" + pLocation.getLongitude());
        }catch(Exception ex){
            me.complete(STATUS_ERROR, ex.getMessage(), null);
            return;
        }
        // The JSON text is saved through AppConfig before the listener receives the same object.
        AppConfig.setLocation(vObject.toString());
        me.complete(STATUS_OK, "", vObject);
    }
}
