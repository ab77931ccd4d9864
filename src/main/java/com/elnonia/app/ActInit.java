/*
 * Runs the app's startup screen: it checks the network, asks the web API for startup settings, and
 * then either prompts for an update, shows a retry dialog, or opens the first screen. onCreate
 * finds the views and calls initView, which starts an InitAsyncTask. The task's doInBackground
 * runs initTask_Execute off the UI thread. That method posts progress through refreshProgress,
 * which reaches initTask_Refresh on the UI thread. onPostExecute then hands the resulting
 * InitTaskResultData to initTask_Completed. The only mutable state shared between runs is
 * mIgnoreSuggestUpgrade, which a "Skip" choice sets before a fresh task is started in the same
 * activity.
 */
package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnonia.appbase.App;
import com.elnonia.appbase.AppAutoUpgrade;
import com.elnonia.appbase.AppConfig;
import com.elnonia.appbase.AppLanguage;
import com.elnonia.appbase.AppWebApi;
import com.elnonia.autolayout.AutoLayout;
import com.elnonia.utility.ArdFn;

import java.util.HashMap;

public class ActInit extends AppCompatActivity
{
    /**
     * Prefix that scopes every translation key this activity looks up, so the same text can be
     * translated differently per screen.
     */
    private static String CLASS_NAME = "ActInit";
    /**
     * Looks up a UI string under this class's scope; any args are passed through to
     * AppLanguage.translate unchanged.
     */
    private static String getLang(String name, Object... args)
    {
        return AppLanguage.translate(CLASS_NAME, name, args);
    }


    // Members
    private Activity me;
    /**
     * Set to true only when the user skips a suggested update, and passed to AppWebApi.first on
     * the rerun. A restart through "Try again" creates a new ActInit, whose constructor resets it
     * to false.
     */
    private boolean mIgnoreSuggestUpgrade;


    // UI
    private TextView c_txtBuildType;
    /**
     * Used as a determinate bar with range 0 to 100 once initView configures it; the init steps
     * move it through 5, 10 to 14, 30, 50, 70 and finally 100.
     */
    private ProgressBar c_pgbMain;
    private TextView c_txtCopyRight;


    /**
     * Keeps a reference to the activity so anonymous listeners and tasks can use it, since `this`
     * inside them refers to the inner object.
     */
    public ActInit()
    {
        me = ActInit.this;
        mIgnoreSuggestUpgrade = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature below must run before any content is set, otherwise Android throws
        // an AndroidRuntimeException; that is why it comes before setContentView.
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be inflated before the findViewById calls below, or they would return
        // null.
        AutoLayout.setContentView(this, R.layout.act_init_layout);


        // Find Views
        c_txtBuildType = findViewById(R.id.c_txtBuildType);
        c_pgbMain = findViewById(R.id.c_pgbMain);
        c_txtCopyRight = findViewById(R.id.c_txtCopyRight);

        // Called last because initView writes to all three views and may immediately leave this
        // activity.
        initView();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private enum InitTaskResultTypeEnum
    {
        /**
         * Outcomes of one init run. initTask_Completed groups NetworkNotOpen with
         * InternetNotAvailable, and treats Success as the fall-through case.
         */
        NetworkNotOpen,
        InternetNotAvailable,
        ForceUpdate,
        SuggestUpdate,
        Error,
        Success,
    }

    /**
     * Carries one init run's outcome from the background thread to initTask_Completed. Each
     * factory fills only the fields its outcome needs, and the rest keep the constructor defaults.
     */
    private static class InitTaskResultData
    {
        public InitTaskResultTypeEnum mResultType;
        public Exception mError;
        public String mDownloadUrl;
        public String mFirstPageMode;
        public String mFirstPageUrl;
        public boolean mFirstPageFullScreen;
        public boolean mLocation;
        public String mLocationPageUrl;

        public InitTaskResultData()
        {
            // Defaults to Error so an object that no factory filled in still counts as a failure.
            // String fields start empty, not null, while mError stays null unless error() sets it.
            mResultType = InitTaskResultTypeEnum.Error;
            mDownloadUrl = "";
            mFirstPageMode = "";
            mFirstPageUrl = "";
            mFirstPageFullScreen = false;
            mLocation = false;
            mLocationPageUrl = "";
        }

        /**
         * Used for the NetworkNotOpen, InternetNotAvailable and Error outcomes. initTask_Completed
         * calls mError.getMessage() for Error, so that path relies on a non-null exception.
         */
        public static InitTaskResultData error(InitTaskResultTypeEnum type, Exception error)
        {
            InitTaskResultData r = new InitTaskResultData();

            r.mResultType = type;
            r.mError = error;

            return r;
        }

        /**
         * Used for ForceUpdate and SuggestUpdate; downloadUrl may hold a primary and a fallback
         * address separated by ';', which upgradeThroughMarket splits.
         */
        public static InitTaskResultData upgrade(InitTaskResultTypeEnum type, String downloadUrl)
        {
            InitTaskResultData r = new InitTaskResultData();

            r.mResultType = type;
            r.mDownloadUrl = downloadUrl;

            return r;
        }

        /**
         * Packs the first-screen settings that initTask_Completed uses to choose between
         * enterDialog and enterMain.
         */
        public static InitTaskResultData success(String firstPageMode, String firstPageUrl, boolean firstPageFullScreen, boolean location, String locationPageUrl)
        {
            InitTaskResultData r = new InitTaskResultData();

            r.mResultType = InitTaskResultTypeEnum.Success;
            r.mFirstPageMode = firstPageMode;
            r.mFirstPageUrl = firstPageUrl;
            r.mFirstPageFullScreen = firstPageFullScreen;
            r.mLocation = location;
            r.mLocationPageUrl = locationPageUrl;

            return r;
        }
    }

    /**
     * Makes the protected publishProgress callable from initTask_Execute, which runs outside the
     * task class; the values arrive on the UI thread through onProgressUpdate. As a non-static
     * inner class, each task holds a reference to this activity.
     */
    private abstract class InitAsyncTask extends AsyncTask<Void, Integer, InitTaskResultData>
    {
        public void refreshProgress(int progress)
        {
            publishProgress(progress);
        }
    }

    /**
     * Runs on the background thread and stops at the first failed step, returning that outcome;
     * progress only moves forward while the steps succeed.
     */
    private InitTaskResultData initTask_Execute(InitAsyncTask task)
    {
        // Recorded before any check, so it is set even when the run later fails.
        App.setStartupFromInitActivity(true);


        // The 50 ms pauses after each progress step let the bar visibly advance before the next
        // step starts.
        task.refreshProgress(   5 + 5); ArdFn.threadSleep(50);

        boolean isNetworkOpen = false;
        // Checks the network up to 5 times, sleeping 1 s after each miss, so the wait is at most
        // about 5 s. Example: if the network opens on the third check, progress 10 and 11 are
        // published, then the loop breaks.
        for (int i=0; i<5; i++)
        {
            if (ArdFn.isNetworkOpened(me))
            {
                isNetworkOpen = true;
                break;
            }

            task.refreshProgress(   5 + 5 + i); ArdFn.threadSleep(1000);
        }
        // Reached only after all five checks fail.
        if (isNetworkOpen == false)
        {
            return InitTaskResultData.error(InitTaskResultTypeEnum.NetworkNotOpen, AppWebApi.createNetworkError());
        }

        task.refreshProgress(25 + 5); ArdFn.threadSleep(50);

        // A second, separate check that the internet is reachable; unlike the loop above it runs
        // once and is not retried.
        boolean isInternetAvailable = ArdFn.isInternetAvailable();
        if (isInternetAvailable == false)
        {
            return InitTaskResultData.error(InitTaskResultTypeEnum.InternetNotAvailable, AppWebApi.createNetworkError());
        }

        task.refreshProgress(45 + 5); ArdFn.threadSleep(50);

        // On a rerun after "Skip" the flag is true, which lets the server reply without another
        // suggested update.
        AppWebApi.FirstData r = AppWebApi.first(mIgnoreSuggestUpgrade);

        // Only the three named statuses end the run early; the server's download URL is passed
        // along unchanged.
        if (r.mStatus == AppWebApi.FirstData.STATUS_FORCE_UPDATE)
        {
            return InitTaskResultData.upgrade(InitTaskResultTypeEnum.ForceUpdate, r.mDownloadUrl);
        }
        else if (r.mStatus == AppWebApi.FirstData.STATUS_SUGGEST_UPDATE)
        {
            return InitTaskResultData.upgrade(InitTaskResultTypeEnum.SuggestUpdate, r.mDownloadUrl);
        }
        else if (r.mStatus == AppWebApi.FirstData.STATUS_ERROR)
        {
            // The server's message is wrapped in an Exception so initTask_Completed can show it
            // through getMessage().
            return InitTaskResultData.error(InitTaskResultTypeEnum.Error, new Exception(r.mErrorMessage));
        }

        // Any other status counts as success.
        task.refreshProgress(65 + 5); ArdFn.threadSleep(50);

        // Reached for any status other than the three above, after progress 70 is posted.
        return InitTaskResultData.success(r.mFirstPageMode, r.mFirstPageUrl, r.mFirstPageFullScreen, r.mLocation, r.mLocationPageUrl);
    }

    /**
     * Runs on the UI thread through onProgressUpdate, so it can touch the progress bar.
     */
    private void initTask_Refresh(int progress)
    {
        c_pgbMain.setProgress(progress);
    }

    /**
     * Runs on the UI thread from onPostExecute. It picks one of three things for the result: an
     * error dialog, an update flow, or the first screen.
     */
    private void initTask_Completed(final InitTaskResultData r)
    {
        if (r.mResultType == InitTaskResultTypeEnum.Error)
        {
            // The callback's OK branch restarts startup and the other branch just closes the app;
            // the dialog shows the server or error message as its text.
            DlgAlert.showYesNo(me, r.mError.getMessage(), getLang("Exit"), getLang("Try again"), null, new DlgAlert.ShowYesNoCloseListener()
            {
                @Override
                public void onClose(boolean isOkButtonPressed)
                {
                    if (isOkButtonPressed)
                    {
                        // Finishing before starting a new ActInit replaces this screen with a
                        // fresh instance that repeats every step from the start, with
                        // mIgnoreSuggestUpgrade back to false.
                        finish();

                        Intent intent = new Intent(me, ActInit.class);
                        startActivity(intent);
                    }
                    else
                    {
                        finish();
                    }
                }
            });
        }
        else if (r.mResultType == InitTaskResultTypeEnum.NetworkNotOpen || r.mResultType == InitTaskResultTypeEnum.InternetNotAvailable)
        {
            // Both connectivity failures share one translated message and the same restart-or-exit
            // handling as the error case.
            DlgAlert.showYesNo(me, getLang("Can't connect to the internet!\nPlease check your network connection and try again."), getLang("Exit"), getLang("Try again"), null, new DlgAlert.ShowYesNoCloseListener()
            {
                @Override
                public void onClose(boolean isOkButtonPressed)
                {
                    if (isOkButtonPressed)
                    {
                        finish();

                        Intent intent = new Intent(me, ActInit.class);
                        startActivity(intent);
                    }
                    else
                    {
                        finish();
                    }
                }
            });
        }
        else
        {
            if (r.mResultType == InitTaskResultTypeEnum.ForceUpdate)
            {
                initTask_Completed_ForceUpgrade(r.mDownloadUrl);
            }
            else if (r.mResultType == InitTaskResultTypeEnum.SuggestUpdate)
            {
                initTask_Completed_Suggest(r.mDownloadUrl);
            }
            else
            {
                // A location page overrides the first-page mode: it opens mLocationPageUrl in a
                // dialog but still uses mFirstPageFullScreen. Otherwise only the exact,
                // case-sensitive mode "Dialog" opens a dialog; any other value, including "", goes
                // to the main screen.
                if (r.mLocation == false)
                {
                    if ("Dialog".equals(r.mFirstPageMode))
                    {
                        enterDialog(r.mFirstPageUrl, r.mFirstPageFullScreen);
                    }
                    else
                    {
                        enterMain();
                    }
                }
                else
                {
                    enterDialog(r.mLocationPageUrl, r.mFirstPageFullScreen);
                }
            }
        }
    }

    private void initTask_Completed_ForceUpgrade(final String downloadUrl)
    {
        // The prefixes are matched against a lowercased copy, so mixed-case store addresses also
        // go through upgradeThroughMarket; any other address is treated as a direct download.
        if (downloadUrl.toLowerCase().startsWith("https://play.google")
            || downloadUrl.toLowerCase().startsWith("market://"))
        {
            DlgAlert.showYesNo(me, getLang("Please update this app to continue."), getLang("Exit"), getLang("Update Now"), null, new DlgAlert.ShowYesNoCloseListener()
            {
                @Override
                public void onClose(boolean isOkButtonPressed)
                {
                    if (isOkButtonPressed)
                    {
                        // The activity finishes whether or not the store could be opened, so a
                        // forced update never continues into the app.
                        upgradeThroughMarket(downloadUrl);
                        finish();
                    }
                    else
                    {
                        finish();
                    }
                }
            });
        }
        else
        {
            // If a download is already running, the user can restart it; declining closes the app,
            // since a forced update allows no way forward.
            if (AppAutoUpgrade.isDownloading(me) == true)
            {
                DlgAlert.showYesNo(me, getLang("The new version is downloading, do you want to download again?"), getLang("Try Later"), getLang("Download Again"), null, new DlgAlert.ShowYesNoCloseListener()
                {
                    @Override
                    public void onClose(boolean isOkButtonPressed)
                    {
                        if (isOkButtonPressed)
                        {
                            // The download is started and then a notice is shown; closing that
                            // notice finishes the activity rather than continuing startup.
                            AppAutoUpgrade.beginDownload(me, downloadUrl);

                            DlgAlert.showWarning(me, getLang("The new version is downloading, please have a try after re-installed."), getLang("Exit"), null, new DlgAlert.DialogCloseListener()
                            {
                                @Override
                                public void onClose()
                                {
                                    finish();
                                }
                            });
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
            else
            {
                // No download is running yet: accepting starts one and shows the same notice,
                // while declining exits.
                DlgAlert.showYesNo(me, getLang("Please update this app to continue."), getLang("Exit"), getLang("Update Now"), null, new DlgAlert.ShowYesNoCloseListener()
                {
                    @Override
                    public void onClose(boolean isOkButtonPressed)
                    {
                        if (isOkButtonPressed)
                        {
                            AppAutoUpgrade.beginDownload(me, downloadUrl);

                            DlgAlert.showWarning(me, getLang("The new version is downloading, please have a try after re-installed."), getLang("Exit"), null, new DlgAlert.DialogCloseListener()
                            {
                                @Override
                                public void onClose()
                                {
                                    finish();
                                }
                            });
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Works like the forced path except that declining continues startup instead of exiting.
     */
    private void initTask_Completed_Suggest(final String downloadUrl)
    {
        if (downloadUrl.toLowerCase().startsWith("https://play.google")
            || downloadUrl.toLowerCase().startsWith("market://"))
        {
            DlgAlert.showYesNo(me, getLang("A new app version is available. Do you want to update?"), getLang("Skip"), getLang("Update Now"), null, new DlgAlert.ShowYesNoCloseListener()
            {
                @Override
                public void onClose(boolean isOkButtonPressed)
                {
                    if (isOkButtonPressed)
                    {
                        upgradeThroughMarket(downloadUrl);
                        finish();
                    }
                    else
                    {
                        // Reruns every init step in this same activity with the flag set; a new
                        // task object is needed because an AsyncTask instance can only execute
                        // once.
                        mIgnoreSuggestUpgrade = true;

                        new InitAsyncTask()
                        {
                            @Override
                            protected InitTaskResultData doInBackground(Void... params)
                            {
                                // The rerun starts the checks again from progress 10, even though
                                // the bar already showed 50.
                                return initTask_Execute(this);
                            }

                            @Override
                            protected void onProgressUpdate(Integer... progress)
                            {
                                initTask_Refresh(progress[0]);
                            }

                            @Override
                            protected void onPostExecute(InitTaskResultData r)
                            {
                                initTask_Completed(r);
                            }
                        }.execute();
                    }
                }
            });
        }
        else
        {
            // If a download is already running, the user can restart it; "Try Later" closes the
            // app instead of continuing startup.
            if (AppAutoUpgrade.isDownloading(me) == true)
            {
                DlgAlert.showYesNo(me, getLang("The new version is downloading, do you want to download again?"), getLang("Try Later"), getLang("Download Again"), null, new DlgAlert.ShowYesNoCloseListener()
                {
                    @Override
                    public void onClose(boolean isOkButtonPressed)
                    {
                        if (isOkButtonPressed)
                        {
                            AppAutoUpgrade.beginDownload(me,downloadUrl);

                            DlgAlert.showWarning(me, getLang("The new version is downloading, please have a try after re-installed."), getLang("Exit"), null, new DlgAlert.DialogCloseListener()
                            {
                                @Override
                                public void onClose()
                                {
                                    finish();
                                }
                            });
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
            else
            {
                // Here accepting starts a direct download and exits, while "Skip" continues
                // startup just as on the store path.
                DlgAlert.showYesNo(me, getLang("A new app version is available. Do you want to update?"), getLang("Skip"), getLang("Update Now"), null, new DlgAlert.ShowYesNoCloseListener()
                {
                    @Override
                    public void onClose(boolean isOkButtonPressed)
                    {
                        if (isOkButtonPressed)
                        {
                            AppAutoUpgrade.beginDownload(me, downloadUrl);

                            DlgAlert.showWarning(me, getLang("The new version is downloading, please have a try after re-installed."), getLang("Exit"), null, new DlgAlert.DialogCloseListener()
                            {
                                @Override
                                public void onClose()
                                {
                                    finish();
                                }
                            });
                        }
                        else
                        {
                            // Same rerun as on the store path: the flag is set, then a fresh task
                            // repeats the checks.
                            mIgnoreSuggestUpgrade = true;

                            new InitAsyncTask()
                            {
                                @Override
                                protected InitTaskResultData doInBackground(Void... params)
                                {
                                    return initTask_Execute(this);
                                }

                                @Override
                                protected void onProgressUpdate(Integer... progress)
                                {
                                    initTask_Refresh(progress[0]);
                                }

                                @Override
                                protected void onPostExecute(InitTaskResultData r)
                                {
                                    initTask_Completed(r);
                                }
                            }.execute();
                        }
                    }
                });
            }
        }
    }

    /**
     * downloadUrl may be "primary;fallback" and is split at the first ';'. Example: "A;B" opens A
     * and keeps B as the fallback, while "A" alone leaves the fallback empty.
     */
    private void upgradeThroughMarket(String downloadUrl)
    {
        String fallbackUrl = "";
        int index = downloadUrl.indexOf(";");
        if (index >= 0)
        {
            fallbackUrl = downloadUrl.substring(index + 1);
            downloadUrl = downloadUrl.substring(0, index);
        }


        // If starting the primary address throws, for example because no app handles it, the
        // fallback is opened instead. When there is no fallback, nothing further happens.
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            startActivity(intent);
        }
        catch (Exception error)
        {
            if ("".equals(fallbackUrl) == false)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                startActivity(intent);
            }
        }
    }

    // Start Init Task
    private void initView()
    {
        // Debug Information
        if (App.isDebug() == true)
        {
            // In debug builds, shows the SDK level and the screen size, for example "30,
            // 1080x2340".
            c_txtBuildType.setText(Build.VERSION.SDK_INT + ", " + AutoLayout.getScreenMaxWidth(getResources()) + "x" + AutoLayout.getScreenMaxHeight(getResources()));
            c_txtBuildType.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE, so the view still takes its place in the layout.
            c_txtBuildType.setVisibility(View.INVISIBLE);
        }

        c_txtCopyRight.setText(AppConfig.getCompanyCopyRight());

        // Debug builds whose manifest meta-data DEBUG_ENTER_TEST_ACTIVITY is "Y" skip the init
        // task completely and open ActTest, so no network checks run.
        if (App.isDebug() == true
            && "Y".equals(ArdFn.getMetaData(App.getContext(), "DEBUG_ENTER_TEST_ACTIVITY")) == true)
        {
            Intent intent = new Intent(ActInit.this, ActTest.class);

            startActivity(intent);

            finish();
            // The slide animation replaces the default transition; it is set right after finish so
            // it applies to this switch.
            overridePendingTransition(R.animator.app_activity_slide_right_in_animator, R.animator.app_activity_slide_left_out_animator);
        }
        else
        {
            // The bar starts at 5; the task then posts values from 10 up to 70.
            c_pgbMain.setIndeterminate(false);
            c_pgbMain.setMax(100);
            c_pgbMain.setProgress(5);

            // The first init run; "Skip" may later start more runs the same way.
            new InitAsyncTask()
            {
                @Override
                protected InitTaskResultData doInBackground(Void... params)
                {
                    return initTask_Execute(this);
                }

                @Override
                protected void onProgressUpdate(Integer... progress)
                {
                    initTask_Refresh(progress[0]);
                }

                @Override
                protected void onPostExecute(InitTaskResultData r)
                {
                    initTask_Completed(r);
                }
            }.execute();
        }
    }


    // Enter First Screen
    private void enterDialog(final String url, final boolean isFullScreen)
    {
        // Fetches the first page by POST to the joined URL with an empty parameter map, then opens
        // it in ActDialogWebView. The last three numeric and boolean arguments are passed to
        // AppUIFn.readHtml as they stand.
        AppUIFn.readHtml(me, false, "POST", AppWebApi.joinUrl(url), true, new HashMap<String, String>(), 30000, 2, new AppUIFn.ReadHtmlListener()
        {
            @Override
            public void onComplete(AppWebApi.ReadHtmlData data)
            {
                // On failure the error is shown and this screen is neither finished nor left, so
                // the app stays on the init screen.
                if (data.status.equals("OK") == false)
                {
                    DlgAlert.showError(me, data.error_message, null);
                }
                else
                {
                    // Progress reaches 100 only after the page has loaded.
                    c_pgbMain.setProgress(100);

                    Intent intent = new Intent(me, ActDialogWebView.class);
                    // Both the final URL and the loaded HTML are handed over, so the next screen
                    // can show the page without fetching it again.
                    ActDialogWebView.setUrl(intent, data.url);
                    ActDialogWebView.setHtml(intent, data.html);
                    ActDialogWebView.setIsFirstScreen(intent, true);
                    ActDialogWebView.setIsFullScreen(intent, isFullScreen);
                    // Marked as the first screen with no close button, since nothing remains
                    // behind it once this activity finishes.
                    ActDialogWebView.setCloseButtonHidden(intent, true);

                    startActivity(intent);
                    finish();

                    overridePendingTransition(R.animator.app_activity_slide_right_in_animator, R.animator.app_activity_slide_left_out_animator);
                }
            }
        });
    }

    /**
     * Fills the bar and replaces this activity with the main web view, using the same slide
     * transition as the other exits.
     */
    private void enterMain()
    {
        c_pgbMain.setProgress(100);

        Intent intent = new Intent(ActInit.this, ActMainWebView.class);
        startActivity(intent);

        finish();
        overridePendingTransition(R.animator.app_activity_slide_right_in_animator, R.animator.app_activity_slide_left_out_animator);
    }
}
