/*
 * Debug screen with three buttons: the first logs the app hash that ArdFn.getAppHash computes for
 * a fixed package name, the second starts ActFacebookLogin and the third ActGoogleLogin, both with
 * an empty string.
 */
package com.elnonia.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.elnonia.utility.ArdFn;

public class ActTest extends AppCompatActivity {
    private Context me;
    private Button c_btnTest1;
    private Button c_btnTest2;
    private Button c_btnTest3;
    private EditText c_txtEdit1;
    private EditText c_txtEdit2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView; otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_test_layout);
        me = this;

        c_btnTest1 = findViewById(R.id.button1);
        c_btnTest1.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnTest1_Click(pView);
        }});
        c_btnTest2 = findViewById(R.id.button2);
        c_btnTest2.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnTest2_Click(pView);
        }});
        c_btnTest3 = findViewById(R.id.button3);
        c_btnTest3.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnTest3_Click(pView);
        }});
        c_txtEdit1 = findViewById(R.id.editText1);
        c_txtEdit2 = findViewById(R.id.editText2);
    }

    @Override
    public void onBackPressed() {super.onBackPressed(); finish();}

    private void c_btnTest1_Click(View pView) {
        // Logged at info level under the tag ActTest.
        Log.i("ActTest", ArdFn.getAppHash(this, "com.elnonia.consumerv01"));
    }

    private void c_btnTest2_Click(View pView) {
        ActFacebookLogin.login(this, "");
    }

    private void c_btnTest3_Click(View pView) {
        ActGoogleLogin.login(this, "");
    }

    /**
     * Returns this app's package name; if either package-manager lookup throws, for example
     * NameNotFoundException, the method returns null.
     */
    private String getAppInfo() {
        try {
            String packageName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
            int versionCode = this.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            return packageName;
        } catch (Exception e) {return null;}
    }

}
