/*
 * Runs a camera barcode scan in a ZXingScannerView with a square viewfinder and hands the first
 * decoded text back to the web layer. A caller puts a title and a notification key into the Intent
 * with the static setters. handleResult wraps the decoded text as JSON, sends it through
 * VewWebClient.sendNotification under that key, and then finishes the activity. The camera starts
 * only once CAMERA permission is held, stops in onPause and starts again in onResume; a denied
 * request leads to a dialog that either closes the scanner or opens this app's settings page.
 */
package com.elnonia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.elnonia.appbase.App;
import com.elnonia.appbase.AppLanguage;
import com.elnonia.autolayout.AutoLayout;
import com.elnonia.utility.ArdFn;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class ActQRScan extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static String CLASS_NAME = "ActQRScan";
    private static String getLang(String pTag, Object... pParams) { return AppLanguage.translate(CLASS_NAME, pTag, pParams); }

    private ActQRScan me = this;
    private ZXingScannerView mScannerView;
    /**
     * Set in onPause and cleared by startCamera; starting false keeps the first onResume from
     * starting the camera a second time after onCreate.
     */
    private boolean mCameraStopped;

    /**
     * Request code that onRequestPermissionsResult checks for the camera request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    /**
     * The caller sets these extras before startActivity; the getters read them back from this
     * activity's Intent and return null when they are absent.
     */
    public static void setActivityTitle(Intent pIntent, String pTitle) {pIntent.putExtra("Title", pTitle);}
    public String getActivityTitle() {return getIntent().getStringExtra("Title");}

    public static void setNotificationKey(Intent pIntent, String pKey) {pIntent.putExtra("NotificationKey", pKey);}
    public String getNotificationKey() {return getIntent().getStringExtra("NotificationKey");}

    /**
     * Reads the "Activity" extra of a returned Intent; comparing from the constant makes a missing
     * extra give false.
     */
    public static boolean isMyResult(Intent pIntent) {return "ActQRScan".equals(pIntent.getStringExtra("Activity"));}
    /**
     * The "" + concatenation turns a missing extra into the text "null" rather than a null
     * reference.
     */
    public static String getResultValue(Intent pIntent) {return "" + pIntent.getStringExtra("Result");}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AutoLayout.setContentView(this, R.layout.act_qrscan_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(AppColor.getPrimaryDarkColor(this));
        }
        this.findViewById(R.id.c_lnrNavigationBar).setBackgroundColor(AppColor.getPrimaryColor(this));
        this.findViewById(R.id.c_lnrNavigationBarBorder).setBackgroundColor(ArdFn.changeColorBrightness(AppColor.getPrimaryColor(this), -0.20f));

        // Without start-up through ActInit, this screen closes and ActInit opens; the return skips
        // all scanner setup.
        if(!App.isStartupFromInitActivity()) {
            this.finish();
            Intent intent = new Intent(this, ActInit.class); startActivity(intent);
            return;
        }

        ImageView c_imgDialogCloseButton = findViewById(R.id.c_imgDialogCloseButton);
        c_imgDialogCloseButton.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
                me.finish();
        }});
        TextView c_txtDialogTitle = findViewById(R.id.c_txtDialogTitle);
        c_txtDialogTitle.setText(getActivityTitle());

        LinearLayout c_lnrContainer = findViewById(R.id.c_lnrContainer);
        // An anonymous subclass swaps the library's viewfinder for CustomViewFinderView.
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        c_lnrContainer.addView(mScannerView);

        // Runtime permission requests exist only from API 23; on older versions the camera
        // permission is granted at install, so the camera starts directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera that onPause released starts again once the permission is held.
        if (mCameraStopped && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the activity is paused, and the flag tells onResume to
        // reopen it.
        mScannerView.stopCamera();
        mCameraStopped = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    // On denial a dialog is shown. pYes false finishes the scanner; pYes true
                    // opens the system app-details settings for this package and also finishes, so
                    // the scanner must be opened again after granting.
                    DlgAlert.showYesNo(me, getLang("It looks like you have turned off permissions required for camera, it can be enabled under Phone settings > Apps > %s > Permissions", App.getAppLabel()), getLang("Cancel"), getLang("Setting"), getLang("Permission Required"), new DlgAlert.ShowYesNoCloseListener() { public void onClose(boolean pYes) {
                        if(!pYes) {
                            me.finish();
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", me.getPackageName(), null));
                            startActivityForResult(intent, 0);
                            me.finish();
                        }
                    }});
                }
                // Other request codes fall through with no action.
                return;
            }
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // The decoded text goes out as a JSON object; for example, text ABC becomes
        // {"value":"ABC"}, and if put fails the empty object {} is sent.
        JSONObject webResult = new JSONObject();
        try { webResult.put("value", rawResult.getText());} catch (Exception e) {}
        VewWebClient.sendNotification(getNotificationKey(), webResult.toString());

        // Finishing right after sending means each scan session delivers one result.
        finish();
    }

    private void startCamera() {
        // The flag is cleared and this activity is registered as the result handler before the
        // camera starts.
        mCameraStopped = false;
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    /**
     * Viewfinder overlay with square mode turned on; init also prepares a white, anti-aliased
     * PAINT at 40 sp.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        public static final String TRADE_MARK_TEXT = "ZXing";
        public static final int TRADE_MARK_TEXT_SIZE_SP = 40;
        public final Paint PAINT = new Paint();

        public CustomViewFinderView(Context context) {super(context); init();}

        public CustomViewFinderView(Context context, AttributeSet attrs) {super(context, attrs); init();}

        private void init() {
            PAINT.setColor(Color.WHITE);
            PAINT.setAntiAlias(true);
            // applyDimension converts the 40 sp size into pixels for this display, so the size
            // follows the screen density and the user's font scale.
            float textPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TRADE_MARK_TEXT_SIZE_SP, getResources().getDisplayMetrics());
            PAINT.setTextSize(textPixelSize);
            setSquareViewFinder(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }
}
