/*
 * Tests the two dialog helpers on plain activities. ShowMessageDialog shows its icon or its
 * checkbox depending on which constructor is used. ProgressDialogViewer keeps a single dialog that
 * is reused by its owner, ignores hide calls from other activities, and makes a new dialog once
 * the old one is hidden or its activity is destroyed.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.batterytile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Builds a fresh activity on each call, so every dialog gets its own window.
	 */
	private static Activity activity() { return Robolectric.buildActivity(Activity.class).setup().get(); }

	@Test
	public void messageDialogShowsItsCheckBoxOnlyWhenAsked() {
		// The icon constructor shows the icon, hides the checkbox and reports it unchecked.
		ShowMessageDialog plain = new ShowMessageDialog(activity(), "Message", R.mipmap.ic_launcher);
		plain.show();
		assertEquals("Message", ((TextView) plain.findViewById(R.id.description)).getText().toString());
		assertEquals(View.VISIBLE, plain.findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.checkbox).getVisibility());
		assertFalse(plain.isNotShowAnymoreChecked());
		// The checkbox constructor hides the icon, labels the box with the given text and starts
		// it checked when passed true.
		ShowMessageDialog asking = new ShowMessageDialog(activity(), "Message", "Never again", true);
		asking.show();
		assertEquals(View.GONE, asking.findViewById(R.id.icon).getVisibility());
		assertEquals("Never again", ((CheckBox) asking.findViewById(R.id.checkbox)).getText().toString());
		assertTrue(asking.isNotShowAnymoreChecked());
		((CheckBox) asking.findViewById(R.id.checkbox)).setChecked(false);
		// isCheckChecked follows the box once the user unticks it.
		assertFalse(asking.isCheckChecked());
	}

	@Test
	public void oneProgressDialogThatOnlyItsOwnerHides() {
		Activity owner = activity(), other = activity();
		ProgressDialogViewer.show(owner, "First");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A second show by the same owner reuses the showing dialog instead of stacking another.
		ProgressDialogViewer.show(owner, "Second");
		assertSame(dialog, ShadowDialog.getLatestDialog());
		// A hide from an activity that does not own the dialog leaves it showing.
		ProgressDialogViewer.hide(other);
		assertTrue(dialog.isShowing());
		ProgressDialogViewer.hide(owner);
		assertFalse(dialog.isShowing());
		// Once the owner has hidden it, a show from another activity creates a new dialog.
		ProgressDialogViewer.show(other);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		ProgressDialogViewer.hide(other);
		ProgressDialogViewer.show(owner, true);
		// Cancelling the dialog from outside, without hide(), is followed below by further show
		// and hide calls.
		ShadowDialog.getLatestDialog().cancel();
		ActivityController<Activity> closed = Robolectric.buildActivity(Activity.class).setup();
		ProgressDialogViewer.show(closed.get());
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's activity is destroyed while the dialog is still showing.
		closed.destroy();
		// Showing again for another activity makes a new dialog instead of reusing the one tied to
		// the destroyed activity.
		ProgressDialogViewer.show(owner);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		ProgressDialogViewer.hide(owner);
	}
}
