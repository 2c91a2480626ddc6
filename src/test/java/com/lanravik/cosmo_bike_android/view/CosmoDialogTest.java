/*
 * Checks CosmoDialog's button handling and CosmoProgressDialog's text updates. Labels supplies
 * every label and records each action into done, so a test can see which buttons are visible and
 * which action a click ran. Labels is used in two ways: as a plain object passed next to a host
 * activity, or as the hosting activity itself through the one-argument constructor.
 */
package com.lanravik.cosmo_bike_android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.CosmoActivityDialog;
import com.lanravik.cosmo_bike_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CosmoDialogTest {

    /** Labels "OK" and "Later" on buttons 1 and 3; the others empty. Records the action run. */
    public static class Labels extends Activity implements CosmoActivityDialog {
        /**
         * Each action appends its own mark, so the string shows both which actions ran and their
         * order.
         */
        String done = "";
        public CharSequence getDialogTitle() { return "Title"; }
        public CharSequence getDialogContent() { return "Content"; }
        public CharSequence getDescription() { return null; }
        public String getButton1Label() { return "OK"; }
        /**
         * Buttons 2 and 4, and the rename and plus buttons, stay hidden whether their label is
         * empty or null.
         */
        public String getButton2Label() { return ""; }
        public String getButton3Label() { return "Later"; }
        public String getButton4Label() { return null; }
        public String getButtonPlusLabel() { return null; }
        public String getRenameLabel() { return ""; }
        public void onButton1Action() { done += "1"; }
        public void onButton2Action() { done += "2"; }
        public void onButton3Action() { done += "3"; }
        public void onButton4Action() { done += "4"; }
        public void onButtonPlusAction() { done += "+"; }
        public void onButtonRenameAction() { done += "r"; }
    }

    @Test
    public void showsOnlyLabelledButtonsAndRunsTheirAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Created with new, not started as an activity; the dialog only calls its label and action
        // methods.
        Labels labels = new Labels();
        CosmoDialog dialog = new CosmoDialog(activity, labels);
        dialog.show();

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cosmo_dialog_btn1).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cosmo_dialog_btn2).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cosmo_dialog_btn3).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cosmo_dialog_btn4).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cosmo_dialog_btnplus).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cosmo_dialog_rename).getVisibility());

        dialog.findViewById(R.id.cosmo_dialog_btn3).performClick();
        assertEquals("3", labels.done);
    }

    @Test
    public void dialogOfItsScreenAloneShowsTheScreensLabels() {
        // Built as a real activity here, because the one-argument dialog takes both the window and
        // the labels from it.
        Labels screen = Robolectric.buildActivity(Labels.class).setup().get();
        CosmoDialog dialog = new CosmoDialog(screen);
        dialog.show();

        assertEquals("Title", ((TextView) dialog.findViewById(R.id.cosmo_dialog_title)).getText().toString());
        dialog.findViewById(R.id.cosmo_dialog_btn1).performClick();
        assertEquals("1", screen.done);
    }

    @Test
    public void dialogShownAgainStillRunsItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Labels labels = new Labels();
        CosmoDialog dialog = new CosmoDialog(activity, labels);
        dialog.show();
        // The second show() must keep the click handlers set up by the first.
        dialog.findViewById(R.id.cosmo_dialog_btn1).performClick();
        dialog.show();
        dialog.findViewById(R.id.cosmo_dialog_btn3).performClick();

        assertEquals("13", labels.done);
    }

    @Test
    public void progressDialogWithoutTitleShowsAndTakesProgressAfterItIsClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only an address string is given, no title.
        CosmoProgressDialog dialog = new CosmoProgressDialog(activity, "AA:BB:CC:DD:EE:01");
        dialog.show();
        // Progress and error are set after dismiss(), so the text view must still update on a
        // closed dialog.
        dialog.dismiss();
        dialog.setProgress(42);
        TextView text = dialog.findViewById(R.id.progressbar_file_text);

        // Expected texts come from the app's own format strings filled with the same argument, so
        // a change of wording does not break the test.
        assertEquals(activity.getString(R.string.lights_details_popup_update_uploading, 42), text.getText().toString());
        dialog.setError("lost");
        assertEquals(activity.getString(R.string.lights_details_popup_update_pb, "lost"), text.getText().toString());
    }
}
