/*
 * Shows a transparent, undimmed loading indicator tinted with the app's primary color. Instances
 * are created only through the static show methods. dismiss tolerates repeated calls and swallows
 * failures.
 */
package com.elnonia.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

public class DlgProgress extends Dialog {

    //---------- Constructor
    private DlgProgress(Context context) {
        super(context);
    }


    //----- Protected methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_progress_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);

        // setDimAmount is applied only on API level 14 or higher, leaving the screen behind
        // undimmed there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().setDimAmount(0.0f);
        }

        // The cast requires the layout's background to be a GradientDrawable.
        GradientDrawable drawableBg = (GradientDrawable)findViewById(R.id.c_lnrProgressBg).getBackground();
        drawableBg.setColor(AppColor.getPrimaryColor(getContext()));
    }


    //----- Public Methods
    public static DlgProgress show(Context context) {
        return show(context, false);
    }

    public static DlgProgress show(Context context, boolean isCancelable) {
        DlgProgress dialog = new DlgProgress(context);
        dialog.setCancelable(isCancelable);

        dialog.show();

        return dialog;
    }

    /**
     * Skips the call when the dialog is not showing and swallows any exception, so calling it
     * twice or after the window is gone does nothing.
     */
    @Override
    public void dismiss() {
        try {
            if(isShowing()) {
                super.dismiss();
            }
        } catch(Exception ex1) {
        }
    }

}
