/*
 * Exercises the app's dialogs on a plain Activity: DlgAlert variants and their callbacks, the
 * date-time picker, the list and menu pickers, the progress dialog, toasts and the test dialog.
 * Each test shows a dialog, reads its views by id, and presses buttons through click. click idles
 * the main looper so posted callbacks run before the assertions. Alert callbacks all add to one
 * list, so their order is checked in a single assertion.
 */
package com.elnonia.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elnonia.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(android.app.Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertKindsAndTheirResults() {
        final List<Object> results = new ArrayList<>();
        // Empty button texts fall back to defaults, so button1 reads Cancel. A null title hides
        // the title bar.
        DlgAlert.showYesNoCancel(mActivity, "Save?", "", "Discard", "", null, results::add);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cancel", text(dialog, R.id.c_btnButton1));
        assertEquals("Discard", text(dialog, R.id.c_btnButton2));
        assertEquals(View.GONE, dialog.findViewById(R.id.c_lnrTitleBG).getVisibility());
        // Button1 yields Cancel, button2 yields No, and the yes-no dialog's button3 yields true,
        // giving the three results checked below.
        click(dialog, R.id.c_btnButton1);

        // A non-null title shows the title bar with that text.
        DlgAlert.showYesNoCancel(mActivity, "Save?", "", "", "", "Title", results::add);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", text(dialog, R.id.c_txtTitle));
        click(dialog, R.id.c_btnButton2);
        DlgAlert.showYesNo(mActivity, "Sure?", "", "", null, results::add);
        assertEquals("Yes", text(ShadowDialog.getLatestDialog(), R.id.c_btnButton3));
        click(ShadowDialog.getLatestDialog(), R.id.c_btnButton3);
        assertEquals(Arrays.asList(DlgAlert.YesNoCancelEnum.Cancel, DlgAlert.YesNoCancelEnum.No, true), results);

        // The warning has no cancel button and colors its title with the warning color; its
        // callback takes no argument.
        DlgAlert.showWarning(mActivity, "Careful", "", null, () -> results.add("closed"));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.c_btnButton1).getVisibility());
        assertEquals(mActivity.getColor(R.color.warning), ((TextView) dialog.findViewById(R.id.c_txtTitle)).getCurrentTextColor());
        click(dialog, R.id.c_btnButton3);
        // The close callback is the fourth entry, after the three alert results.
        assertEquals("closed", results.get(3));
        // An exception without a message is shown as Unknown Error.
        DlgAlert.showError(mActivity, new Exception(), null);
        assertEquals("Unknown Error", text(ShadowDialog.getLatestDialog(), R.id.c_txtMessage));
        // The third text argument replaces the caption of the OK button.
        DlgAlert.showOK(mActivity, "Done", "Fine", "Note", null);
        assertEquals("Fine", text(ShadowDialog.getLatestDialog(), R.id.c_btnButton3));
        // showOK's dialog is still open, so a running dialog is reported.
        assertTrue(DlgAlert.hasRunningDialog());
    }

    @Test
    public void dateTimeOkWritesTheDateAndCancelKeepsIt() {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.JANUARY, 2, 10, 30, 15);
        DlgDateTime dialog = new DlgDateTime(mActivity);
        // The dialog keeps this Calendar: pressing OK writes the picked values back into the same
        // object, which the assertions on start rely on.
        dialog.setDate(start);
        dialog.show();
        // The title shows the date and a 12-hour time, without seconds.
        assertEquals("2026/01/02 10:30 AM", text(dialog, R.id.c_txtTitle));
        ((DatePicker) dialog.findViewById(R.id.c_dtpDate)).updateDate(2027, Calendar.JUNE, 6);
        ((TimePicker) dialog.findViewById(R.id.c_tmpTime)).setCurrentHour(15);
        click(dialog, R.id.c_btnOK);
        assertEquals(DlgDateTime.DialogResultEnum.OK, dialog.getDialogResult());
        assertEquals(2027, start.get(Calendar.YEAR));
        assertEquals(15, start.get(Calendar.HOUR_OF_DAY));
        // Seconds are reset to zero, because the pickers have no seconds field.
        assertEquals(0, start.get(Calendar.SECOND));

        DlgDateTime other = new DlgDateTime(mActivity);
        // Given a Date, the dialog works on its own Calendar, so Cancel leaves getDate at the
        // earlier year.
        other.setDate(start.getTime());
        other.show();
        ((DatePicker) other.findViewById(R.id.c_dtpDate)).updateDate(2030, Calendar.JUNE, 6);
        click(other, R.id.c_btnCancel);
        assertEquals(DlgDateTime.DialogResultEnum.Cancel, other.getDialogResult());
        assertEquals(2027, other.getDate().get(Calendar.YEAR));
    }

    @Test
    public void listsReturnTheTappedCodeOrNothingOnCancel() {
        List<DlgListView.ItemData> items = new ArrayList<>();
        for (int i = 1; i <= 6; i++) items.add(new DlgListView.ItemData("c" + i, "Item " + i));
        DlgListView list = new DlgListView(mActivity, "Pick", items);
        list.show();
        ListView view = (ListView) list.findViewById(R.id.c_lstView);
        // The list's height is set explicitly to a positive value when it is shown with six items.
        assertTrue(view.getLayoutParams().height > 0);
        // Builds the second row by hand and taps its button; the tap ends the dialog with OK and
        // the code c2.
        view.getAdapter().getView(1, null, view).findViewById(R.id.c_btnItem).performClick();
        assertEquals(DlgListView.DialogResultEnum.OK, list.getDialogResult());
        assertEquals("c2", list.getSelectedCode());
        // Showing the dialog again and cancelling clears the earlier selection to an empty code.
        list.show();
        click(list, R.id.c_btnCancel);
        assertEquals(DlgListView.DialogResultEnum.Cancel, list.getDialogResult());
        assertEquals("", list.getSelectedCode());

        DlgMenuView menu = new DlgMenuView(mActivity, Arrays.asList(new DlgMenuView.ItemData("a", "A"), new DlgMenuView.ItemData("b", "B")));
        menu.show();
        ListView menuList = (ListView) menu.findViewById(R.id.c_lstView);
        menuList.getAdapter().getView(1, null, menuList).findViewById(R.id.c_btnItem).performClick();
        assertEquals("b", menu.getSelectedCode());
        menu.show();
        click(menu, R.id.c_btnCancel);
        assertEquals("", menu.getSelectedCode());
        assertEquals(DlgMenuView.DialogResultEnum.Cancel, menu.getDialogResult());
    }

    @Test
    public void progressToastsAndTheTestDialogShow() {
        DlgProgress progress = DlgProgress.show(mActivity);
        assertTrue(progress.isShowing());
        // The progress background is a GradientDrawable filled with the opaque color 0xFF1565C0.
        assertEquals(0xFF1565C0, ((GradientDrawable) progress.findViewById(R.id.c_lnrProgressBg).getBackground()).getColor().getDefaultColor());
        progress.dismiss();
        // A second dismiss on an already dismissed dialog raises no error.
        progress.dismiss();
        assertFalse(progress.isShowing());

        DlgToast.showWithImage(mActivity, "Saved");
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.c_txtMessage)).getText().toString());
        // The toast view holds two children, one of them the message text.
        assertEquals(2, ((android.view.ViewGroup) toast).getChildCount());

        DlgTest test = new DlgTest(mActivity);
        test.show();
        assertTrue(test.isShowing());
    }
}
