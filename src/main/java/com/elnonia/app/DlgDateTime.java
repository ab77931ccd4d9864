/*
 * Shows a modal date-and-time picker seeded from a held Calendar, with a title that previews the
 * picked moment on a 12-hour clock. Callers set the date before showing the dialog, because
 * onCreate reads it to seed both pickers. After dismissal they read getDialogResult and getDate.
 * Picker changes update only the title; the held Calendar changes only when OK is pressed, so
 * Cancel or back leaves it as it was.
 */
package com.elnonia.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elnonia.appbase.AppLanguage;
import com.elnonia.utility.ComFn;

import java.util.Calendar;
import java.util.Date;

public class DlgDateTime extends Dialog {

    //----- Constant variables
    private static String CLASS_NAME = "DlgDateTime";

    //----- Enum variables
    public enum DialogResultEnum {
        Cancel,
        OK
    }

    //----- Variables
    private DialogResultEnum    mDialogResult = DialogResultEnum.Cancel;

    //----- Controls
    private TextView        c_txtTitle = null;
    private Button          c_btnCancel = null;
    private Button          c_btnOK = null;
    private DatePicker      c_dtpDate = null;
    private TimePicker      c_tmpTime = null;

    //----- Others
    private Calendar        mDate = null;


    public DlgDateTime(Context context) {
        super(context);

        mDate = Calendar.getInstance();
    }

    private static String getLang(String key, Object... params) {
        return AppLanguage.translate(CLASS_NAME, key, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dlg_datetime_layout);

            c_txtTitle = findViewById(R.id.c_txtTitle);
            // The pattern gives a 12-hour clock with an AM/PM marker, so an hour of 14 and minute
            // of 5 show as 02:05 followed by PM.
            c_txtTitle.setText(ComFn.dateTimeToString(mDate.getTime(), "yyyy/MM/dd hh:mm aaa"));

            c_btnCancel = findViewById(R.id.c_btnCancel);
            c_btnCancel.setText(getLang("Cancel"));
            c_btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    c_btnCancel_Click();
                }
            });

            c_btnOK = findViewById(R.id.c_btnOK);
            c_btnOK.setText(getLang("OK"));
            c_btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    c_btnOK_Click();
                }
            });

            c_dtpDate = findViewById(R.id.c_dtpDate);
            // The listener reads c_tmpTime, which is assigned further down. This works because the
            // listener runs on user changes, after onCreate has finished.
            c_dtpDate.init(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // A fresh Calendar keeps the preview apart from mDate, which must stay
                    // unchanged until OK.
                    Calendar tmpDate = Calendar.getInstance();
                    tmpDate.set(year, monthOfYear, dayOfMonth, c_tmpTime.getCurrentHour(), c_tmpTime.getCurrentMinute(), 0);
                    c_txtTitle.setText(ComFn.dateTimeToString(tmpDate.getTime(), "yyyy/MM/dd hh:mm aaa"));
                }
            });

            c_tmpTime = findViewById(R.id.c_tmpTime);
            c_tmpTime.setIs24HourView(false);
            // HOUR_OF_DAY runs from 0 to 23, which is the range setCurrentHour takes even in
            // 12-hour view.
            c_tmpTime.setCurrentHour(mDate.get(Calendar.HOUR_OF_DAY));
            c_tmpTime.setCurrentMinute(mDate.get(Calendar.MINUTE));
            c_tmpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    Calendar tmpDate = Calendar.getInstance();
                    tmpDate.set(c_dtpDate.getYear(), c_dtpDate.getMonth(), c_dtpDate.getDayOfMonth(), hourOfDay, minute, 0);
                    c_txtTitle.setText(ComFn.dateTimeToString(tmpDate.getTime(), "yyyy/MM/dd hh:mm aaa"));
                }
            });

            initView();
        } catch(Exception ex) {
            DlgAlert.showError(this, ex, null);
        }
    }

    private void c_btnCancel_Click() {
        try {
            mDialogResult = DialogResultEnum.Cancel;
            dismiss();
        } catch(Exception ex1) {
            DlgAlert.showError(this, ex1, null);
        }
    }

    private void c_btnOK_Click() {
        try {
            // Seconds are zeroed. Both the picker and Calendar count months from zero, so the
            // month passes through unadjusted.
            mDate.set(c_dtpDate.getYear(), c_dtpDate.getMonth(), c_dtpDate.getDayOfMonth(), c_tmpTime.getCurrentHour(), c_tmpTime.getCurrentMinute(), 0);
            mDialogResult = DialogResultEnum.OK;
            dismiss();
        } catch(Exception ex1) {
            DlgAlert.showError(this, ex1, null);
        }
    }


    //---------- Public Methods
    public DialogResultEnum getDialogResult() {
        return mDialogResult;
    }

    /**
     * Stores the caller's Calendar object itself, so OK later writes the picked moment into that
     * same object.
     */
    public void setDate(Calendar value) {
        mDate = value;
    }

    /**
     * Changes the held Calendar in place rather than replacing it.
     */
    public void setDate(Date value) {
        mDate.setTime(value);
    }

    /**
     * Returns the held Calendar itself. After OK it holds the picked date with seconds set to
     * zero.
     */
    public Calendar getDate() {
        return mDate;
    }


    //----- Private Methods
    private void initView() {
    }

}
