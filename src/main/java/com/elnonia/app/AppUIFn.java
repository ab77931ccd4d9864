/*
 * Runs AppWebApi's JSON and HTML requests on an AsyncTask background thread, so the UI thread is
 * not blocked. A progress dialog can be shown while the request runs. The result is handed to a
 * listener once the task completes. Both methods follow the same steps: show the dialog, fetch in
 * doInBackground, then in onPostExecute dismiss the dialog and call the listener.
 */
package com.elnonia.app;

import android.content.Context;
import android.os.AsyncTask;

import com.elnonia.appbase.AppWebApi;

import java.util.Map;

import org.json.JSONObject;

public class AppUIFn {
    public interface ReadJsonListener {
        void onComplete(JSONObject data);
    }
    /**
     * All arguments except context, showProgress and listener go unchanged to AppWebApi.readJson.
     * The listener is required and is called exactly once.
     */
    static public void readJson(Context context, boolean showProgress, final String type, final String transPath, final boolean appData,
                                final Map<String, String> frmData, final int errorInterval, final int tryTimes,
                                final ReadJsonListener listener)  {

        DlgProgress dlgProgress = null;
        if (showProgress)
            dlgProgress = DlgProgress.show(context);
        // An effectively final copy is needed so the anonymous AsyncTask can capture the dialog,
        // which may be null.
        final DlgProgress finalDlgProgress = dlgProgress;

        new AsyncTask() {
            // Carries the result from the background thread to onPostExecute; it holds whatever
            // AppWebApi returned.
            private JSONObject mData = null;
            @Override
            protected Object doInBackground(Object[] params) {
                mData = AppWebApi.readJson(type, transPath, appData, frmData, errorInterval, tryTimes);
                return null;
            }
            @Override
            protected void onPostExecute(Object rst) {
                // Dismissed before the listener runs, so the listener can open its own dialogs or
                // finish the activity.
                if (finalDlgProgress != null)
                    finalDlgProgress.dismiss();

                // onPostExecute runs on the UI thread, so listeners may update views directly.
                listener.onComplete(mData);
            }
        }.execute();
    }

    public interface ReadHtmlListener {
        void onComplete(AppWebApi.ReadHtmlData data);
    }
    /**
     * Same flow as readJson, but delivers AppWebApi's ReadHtmlData instead of a JSONObject.
     */
    static public void readHtml(Context context, boolean showProgress, final String type, final String transPath, final boolean appData,
                                final Map<String, String> frmData, final int errorInterval, final int tryTimes, final ReadHtmlListener listener)  {

        DlgProgress dlgProgress = null;
        if (showProgress)
            dlgProgress = DlgProgress.show(context);
        final DlgProgress finalDlgProgress = dlgProgress;

        new AsyncTask() {
            private AppWebApi.ReadHtmlData mData = null;
            @Override
            protected Object doInBackground(Object[] params) {
                mData = AppWebApi.readHtml(type, transPath, appData, frmData, errorInterval, tryTimes);
                return null;
            }
            @Override
            protected void onPostExecute(Object rst) {
                if (finalDlgProgress != null)
                    finalDlgProgress.dismiss();

                listener.onComplete(mData);
            }
        }.execute();
    }
}
