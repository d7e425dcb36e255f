/*
 * An AlertDialog that shows a message with an optional icon and an optional checkbox, inflated
 * from show_message_dialog, on a background chosen by whether the dark theme is active.
 * Constructors that take a checked flag show the checkbox and the others hide it. isCheckChecked
 * reports true only when the box is both visible and ticked. The static show helpers build an
 * icon-free dialog with a title and one positive button.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.batterytile.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThemeUtilities;

public class ShowMessageDialog extends AlertDialog {
	/**
	 * Assigned by init, which every constructor except the one-argument one calls, so the check
	 * methods need init to have run first.
	 */
	private CheckBox iCheckBox = null;
	
	public ShowMessageDialog(Context context) {
		super(context, R.style.AppThemeDialog);
        // The background is set directly on the window: dark grey under the dark theme and white
        // otherwise.
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context)?Color.DKGRAY:Color.WHITE));
	}

    public ShowMessageDialog(Context context, String message, int icon, boolean checked) {
    	this(context);
    	init(message, icon, true, checked);
    	LogUtilities.show(this, "Class created");
    }
	
    public ShowMessageDialog(Context context, String message, int icon) {
    	this(context);
    	init(message, icon, false, false);
        LogUtilities.show(this, "Class created");
    }
	
    public ShowMessageDialog(Context context, String message) { this(context, message, 0); }
	
    public ShowMessageDialog(Context context, String message, boolean checked) { this(context, message, 0, checked); }
    
    /**
     * Shows the checkbox with the given label, which works because the delegated constructor has
     * already run init.
     */
    public ShowMessageDialog(Context context, String message, String checkString, boolean checked) { 
    	this(context, message, 0, checked);
    	setCheckText(checkString);
    }
    
    /**
     * Inflates a fresh view and replaces the dialog content, so calling it again discards the
     * previous checkbox. An icon of 0 means no icon: the image view is hidden and its resource is
     * left unchanged.
     */
    public void init(String message, int icon, boolean showCheckButton, boolean checked) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.show_message_dialog, null, false);
        ((TextView) v.findViewById(R.id.description)).setText(message);
        iCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
        iCheckBox.setVisibility(showCheckButton?View.VISIBLE:View.GONE);
        iCheckBox.setChecked(checked);
        if (icon != 0) ((ImageView) v.findViewById(R.id.icon)).setImageResource(icon);
        ((ImageView) v.findViewById(R.id.icon)).setVisibility(icon == 0?View.GONE:View.VISIBLE);
        setView(v);
    }
    
    /**
     * A hidden checkbox counts as unchecked, e.g. init with showCheckButton false and checked true
     * still makes this return false.
     */
    public boolean isCheckChecked() { return((iCheckBox.getVisibility() == View.VISIBLE) && (iCheckBox.isChecked())); }
    
    public boolean isNotShowAnymoreChecked() { return(isCheckChecked()); }
    
    public void setCheckText(String text) { iCheckBox.setText(text); }
    
    public void setCheckText(int text) { iCheckBox.setText(text); }
    
    public static void show(Activity activity, String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        ShowMessageDialog dialog = new ShowMessageDialog(activity, message, 0);
        dialog.setTitle(title);
        // A null listener, as passed by the four-argument overload, still shows the button, and
        // tapping it dismisses the dialog as AlertDialog does by default.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
        dialog.show();
    }
    
    public static void show(Activity activity, String title, String message, String buttonText) { show(activity, title, message, buttonText, null); }
}
