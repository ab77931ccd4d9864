/*
 * Follows one APK download through AppAutoUpgrade: beginDownload queues a request with the system
 * DownloadManager and keeps its id in AppCache under "DownloadingId", isDownloading reads that
 * request's status, and the completion broadcast clears the id only when it names that download.
 * The shadow DownloadManager lets the test set statuses by hand.
 */
package com.elnonia.appbase;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnonia.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppAutoUpgradeTest {
    private Context mContext;
    /**
     * The system download manager whose shadow holds the queued requests.
     */
    private DownloadManager mManager;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        mContext = RuntimeEnvironment.getApplication();
        mManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, which the app reads as none: a real manager starts at 1
        mManager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/other")));
    }

    /**
     * Builds the completion broadcast the download manager sends and hands it straight to a new
     * receiver.
     */
    private void complete(long id) {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new AppAutoUpgrade().onReceive(mContext, done);
    }

    @Test
    public void downloadIsFollowedUntilItEnds() {
        // The request id is kept in AppCache, and the request gets the app label as title and the
        // APK MIME type.
        AppAutoUpgrade.beginDownload(mContext, "https://localhost/app/sampleshop.apk");
        long id = AppCache.getLong("DownloadingId");
        DownloadManager.Request request = shadowOf(mManager).getRequest(id);
        assertEquals("Sample Shop", shadowOf(request).getTitle());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // Before the test sets the status to running, the download is not reported as in progress.
        assertFalse(AppAutoUpgrade.isDownloading(mContext));
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(AppAutoUpgrade.isDownloading(mContext));

        // another download's end is not ours
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id + 5);
        // A completion for an unknown id leaves the saved id in place.
        assertEquals(id, AppCache.getLong("DownloadingId"));

        // ours ended, but the file is no APK of this app: nothing is installed
        complete(id);
        // The saved id is reset to 0 and no install screen is started.
        assertEquals(0, AppCache.getLong("DownloadingId"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
