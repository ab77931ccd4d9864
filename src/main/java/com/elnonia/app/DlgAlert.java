/*
 * Shows a custom alert dialog with a title bar, a message and up to three buttons. The static show
 * methods build an instance, store the settings through its setters and call show(). onCreate then
 * binds the views and runs initView, which applies defaults for the chosen type and replaces them
 * with any non-empty custom title or button text. A button click records its number and dismisses
 * the dialog, and the dismiss listener set by each show method turns that number into the caller's
 * callback. Setters must run before show(), because initView reads them only once, in onCreate.
 */
package com.elnonia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnonia.appbase.AppLanguage;

public class DlgAlert extends Dialog {
    /**
     * View references are bound in onCreate and stay null until then.
     */
    private LinearLayout c_lnrTitleBG = null;
    private TextView c_txtTitle = null;
    private LinearLayout c_lnrTitleLine = null;
    private LinearLayout c_lnrMessageBG = null;
    private TextView c_txtMessage = null;
    private Button c_btnButton1 = null;
    private Button c_btnButton2 = null;
    private Button c_btnButton3 = null;
    private LinearLayout c_lnrButtonDivider12 = null;
    private LinearLayout c_lnrButtonDivider23 = null;

    private static String CLASS_NAME = "DlgAlert";
    private static String getLang(String key, Object... params) {
        return AppLanguage.translate(DlgAlert.CLASS_NAME, key, params);
    }

    /**
     * Selects the title color, the default title and button texts, and which buttons are visible.
     */
    public enum ViewOpenTypeEnum {
        OK,
        Warning,
        Error,
        YesNo,
        YesNoCancel,
    }

    private String mMessage = "";
    public void setMessage(String message) {
        mMessage = message;
    }
    /**
     * Stays 0 when the dialog closes without a button, for example by back press on a cancelable
     * dialog.
     */
    private int mAlertResult = 0;
    public int getAlertResult() {
        return mAlertResult;
    }

    /**
     * Button3 carries OK or Yes, Button2 carries No and Button1 carries Cancel by default.
     */
    public static int BUTTON1 = 1;
    public static int BUTTON2 = 2;
    public static int BUTTON3 = 3;

    private ViewOpenTypeEnum mViewOpenType = ViewOpenTypeEnum.OK;
    public void setViewOpenType(ViewOpenTypeEnum value) {
        mViewOpenType = value;
    }

    private String mButton1Text = "";
    public void setButton1Text(String value) {
        mButton1Text = value;
    }

    private String mButton2Text = "";
    public void setButton2Text(String value) {
        mButton2Text = value;
    }

    private String mButton3Text = "";
    public void setButton3Text(String value) {
        mButton3Text = value;
    }

    private String mTitle = "";
    /**
     * Overloads Dialog's setTitle for String arguments. The text is only stored, and initView puts
     * it into c_txtTitle because the window's own title bar is removed.
     */
    public void setTitle(String value) {
        mTitle = value;
    }

    /**
     * One flag for all instances: set when any dialog finishes onCreate and cleared when any
     * dialog detaches.
     */
    private static boolean mHasRunningDialog = false;

    /**
     * Private, so instances come only from the static show methods.
     */
    private DlgAlert(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If setup throws, the trace is printed and the flag is left unset.
        try {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dlg_alert_layout);
            c_lnrTitleBG = findViewById(R.id.c_lnrTitleBG);
            c_txtTitle = findViewById(R.id.c_txtTitle);
            c_lnrTitleLine = findViewById(R.id.c_lnrTitleLine);
            c_lnrMessageBG = findViewById(R.id.c_lnrMessageBG);
            c_txtMessage = findViewById(R.id.c_txtMessage);

            c_btnButton1 = findViewById(R.id.c_btnButton1);
            c_btnButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { c_btnButton1_Click(); }
            });
            c_btnButton2 = findViewById(R.id.c_btnButton2);
            c_btnButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { c_btnButton2_Click(); }
            });
            c_btnButton3 = findViewById(R.id.c_btnButton3);
            c_btnButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { c_btnButton3_Click(); }
            });
            c_lnrButtonDivider12 = findViewById(R.id.c_lnrButtonDivider12);
            c_lnrButtonDivider23 = findViewById(R.id.c_lnrButtonDivider23);

            // Must run after every view is bound, since it changes all of them.
            initView();
            mHasRunningDialog = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHasRunningDialog = false;
    }

    private void c_btnButton1_Click() {
        try {
            mAlertResult = BUTTON1;
            // dismiss() fires the OnDismissListener installed by the show method, which reads
            // mAlertResult.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    private void c_btnButton2_Click() {
        try {
            mAlertResult = BUTTON2;
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    private void c_btnButton3_Click() {
        try {
            mAlertResult = BUTTON3;
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    private void initView() {
        c_lnrTitleLine.setBackgroundColor(AppColor.getPrimaryColor(getContext()));
        // Single-button types show only button3 and hide button1, button2 and both dividers.
        if (mViewOpenType == ViewOpenTypeEnum.OK || mViewOpenType == ViewOpenTypeEnum.Warning || mViewOpenType == ViewOpenTypeEnum.Error) {
            if (mViewOpenType == ViewOpenTypeEnum.OK) {
                c_txtTitle.setTextColor(AppColor.getPrimaryColor(getContext()));
                c_txtTitle.setText(getLang("Information"));
                c_btnButton3.setText(getLang("OK"));
            } else if (mViewOpenType == ViewOpenTypeEnum.Warning) {
                c_txtTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.warning));
                c_txtTitle.setText(getLang("Warning"));
                c_btnButton3.setText(getLang("OK"));
            } else if (mViewOpenType == ViewOpenTypeEnum.Error) {
                c_txtTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                c_txtTitle.setText(getLang("Error"));
                c_btnButton3.setText(getLang("OK"));
            }
            c_txtMessage.setText(mMessage);

            c_btnButton1.setVisibility(View.GONE);
            c_lnrButtonDivider12.setVisibility(View.GONE);

            c_btnButton2.setVisibility(View.GONE);
            c_lnrButtonDivider23.setVisibility(View.GONE);
        } else if (mViewOpenType == ViewOpenTypeEnum.YesNo) {
            c_txtTitle.setTextColor(AppColor.getPrimaryColor(getContext()));
            c_txtTitle.setText(getLang("Question"));
            c_btnButton2.setText(getLang("No"));
            c_btnButton3.setText(getLang("Yes"));
            c_txtMessage.setText(mMessage);

            c_btnButton1.setVisibility(View.GONE);
            c_lnrButtonDivider12.setVisibility(View.GONE);
        } else if (mViewOpenType == ViewOpenTypeEnum.YesNoCancel) {
            c_txtTitle.setTextColor(AppColor.getPrimaryColor(getContext()));
            c_txtTitle.setText(getLang("Question"));
            c_btnButton1.setText(getLang("Cancel"));
            c_btnButton2.setText(getLang("No"));
            c_btnButton3.setText(getLang("Yes"));
            c_txtMessage.setText(mMessage);
        }

        // A non-empty title replaces the default one. An empty or null title hides the whole title
        // area, default included.
        if (mTitle != null && !mTitle.equals("")) {
            c_txtTitle.setText(mTitle);
        } else {
            c_lnrTitleBG.setVisibility(View.GONE);
            c_lnrTitleLine.setVisibility(View.GONE);

            // getMinimumHeight exists only from Jelly Bean on. Example: a minimum of 100 px
            // becomes 150 px, to make up for the hidden title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                c_lnrMessageBG.setMinimumHeight((int)(c_lnrMessageBG.getMinimumHeight() * 1.5));
            }
        }
        // An empty or null custom text keeps the translated default set above.
        if (mButton1Text != null && !mButton1Text.equals("")) {
            c_btnButton1.setText(mButton1Text);
        }
        if (mButton2Text != null && !mButton2Text.equals("")) {
            c_btnButton2.setText(mButton2Text);
        }
        if (mButton3Text != null && !mButton3Text.equals("")) {
            c_btnButton3.setText(mButton3Text);
        }
    }

    public interface ShowYesNoCloseListener {
        void onClose(boolean isYes);
    }
    /**
     * Not cancelable, so only a button closes it. The listener must be non-null, and isYes is true
     * only when button3 was pressed.
     */
    public static void showYesNo(Context context, String message, String button2Text, String button3Text,
                                 String title, final ShowYesNoCloseListener listener) {
        final DlgAlert dlg = new DlgAlert(context);
        dlg.setViewOpenType(ViewOpenTypeEnum.YesNo);
        dlg.setMessage(message);
        dlg.setCancelable(false);
        dlg.setButton2Text(button2Text);
        dlg.setButton3Text(button3Text);
        dlg.setTitle(title);

        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onClose(dlg.getAlertResult() == BUTTON3);
            }
        });

        dlg.show();
    }

    public enum YesNoCancelEnum {
        Yes, No, Cancel
    }
    public interface ShowYesNoCancelCloseListener {
        void onClose(YesNoCancelEnum yesNoCancelEnum);
    }
    public static void showYesNoCancel(Context context, String message, String button1Text, String button2Text, String button3Text,
                                       String title, final ShowYesNoCancelCloseListener listener) {
        final DlgAlert dlg = new DlgAlert(context);
        dlg.setViewOpenType(ViewOpenTypeEnum.YesNoCancel);
        dlg.setMessage(message);
        dlg.setCancelable(false);
        dlg.setButton1Text(button1Text);
        dlg.setButton2Text(button2Text);
        dlg.setButton3Text(button3Text);
        dlg.setTitle(title);

        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Button1 and any close without a button both map to Cancel.
                if (dlg.getAlertResult() == BUTTON1) {
                    listener.onClose(YesNoCancelEnum.Cancel);
                } else if (dlg.getAlertResult() == BUTTON2) {
                    listener.onClose(YesNoCancelEnum.No);
                } else if (dlg.getAlertResult() == BUTTON3) {
                    listener.onClose(YesNoCancelEnum.Yes);
                } else {
                    listener.onClose(YesNoCancelEnum.Cancel);
                }
            }
        });

        dlg.show();
    }

    public interface DialogCloseListener {
        void onClose();
    }
    public static void showOK(Context context, String message, String button3Text, String title,
                              final DialogCloseListener listener) {
        final DlgAlert dlg = new DlgAlert(context);
        dlg.setViewOpenType(ViewOpenTypeEnum.OK);
        dlg.setMessage(message);
        // Cancelable, so back or an outside tap also closes it. The listener is optional and gets
        // no result.
        dlg.setCancelable(true);
        dlg.setButton3Text(button3Text);
        dlg.setTitle(title);
        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null)
                    listener.onClose();
            }
        });
        dlg.show();
    }
    public static void showWarning(Context context, String message, String button3Text, String title,
                                 final DialogCloseListener listener) {
        final DlgAlert dlg = new DlgAlert(context);
        dlg.setViewOpenType(ViewOpenTypeEnum.Warning);
        dlg.setMessage(message);
        dlg.setCancelable(true);
        dlg.setButton3Text(button3Text);
        dlg.setTitle(title);
        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null)
                    listener.onClose();
            }
        });
        dlg.show();
    }

    /**
     * Uses the given dialog's context to host the error dialog.
     */
    public static void showError(Dialog dialog, Exception e, final DialogCloseListener listener) {
        showError(dialog.getContext(), e, listener);
    }
    public static void showError(Context context, Exception e, final DialogCloseListener listener) {
        // The stack trace is printed before anything is shown.
        e.printStackTrace();


        String msg = e.getMessage();
        // Exceptions without a message still show text.
        if (msg == null)
            msg = "Unknown Error";

        // Passing "" for the button keeps the translated OK. Passing "" for the title hides the
        // title area, so the error shows only its message and button.
        showError(context, msg, "", "", listener);
    }

    public static void showError(Context context, String message, final DialogCloseListener listener) {
        showError(context, message, "", "", listener);
    }

    public static void showError(Context context, String message, String button3Text, String title,
                                 final DialogCloseListener listener) {
        final DlgAlert dlg = new DlgAlert(context);
        dlg.setViewOpenType(ViewOpenTypeEnum.Error);
        dlg.setMessage(message);
        dlg.setCancelable(true);
        dlg.setButton3Text(button3Text);
        dlg.setTitle(title);
        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null)
                    listener.onClose();
            }
        });
        dlg.show();
    }

    /**
     * Reflects only the last create or detach event across all instances.
     */
    public static boolean hasRunningDialog() {
        return mHasRunningDialog;
    }
}
