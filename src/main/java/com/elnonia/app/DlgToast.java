/*
 * Shows a long-duration toast whose view comes from a custom layout, with the message placed in
 * its text view. One method uses a text-only layout and the other an image layout; apart from the
 * layout, both do the same steps.
 */
package com.elnonia.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DlgToast {

    //----- Public Methods
    public static void show(Activity activity, String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_toast_text_layout, activity.findViewById(R.id.c_lnrRoot));

        TextView txtText = layout.findViewById(R.id.c_txtMessage);
        txtText.setText(message);

        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Same steps as show, but inflates the image layout.
     */
    public static void showWithImage(Activity activity, String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_toast_image_layout, activity.findViewById(R.id.c_lnrRoot));

        TextView txtText = layout.findViewById(R.id.c_txtMessage);
        txtText.setText(message);

        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

}
