/*
 * Shows a plain untitled dialog built from a test layout. Any setup error is only printed as a
 * stack trace rather than shown to the user.
 */
package com.elnonia.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

public class DlgTest extends Dialog {

    //----- Variables
    private DlgTest me = this;

    //----- Controls
    private Button  c_btnButton1 = null;
    private Button  c_btnButton2 = null;

    public DlgTest(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dlg_test_layout);

            initView();
        } catch(Exception ex) {
            // Unlike the other dialogs here, the error is printed to the log instead of being
            // shown in an alert.
            ex.printStackTrace();
        }
    }

    private void c_btnButton1_Click() {
    }

    private void c_btnButton2_Click() {
        // Closes the dialog.
        dismiss();
    }


    //----- Private Methods
    private void initView() {
    }

}
