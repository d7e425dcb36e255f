package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * A row of an EnhancedArrayAdapter: its layout and how it fills its view. Rows are visible,
 * enabled, unselected and not selectable unless a subclass says otherwise.
 */
public abstract class EnhancedListItem {
	protected final EnhancedArrayAdapter iAdapter;

	public EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
	}

	public abstract int getLayout();

	public abstract void initializeView(Context context, View view, int position);

	public boolean isVisible() { return true; }

	public boolean isEnabled() { return true; }

	public boolean isSelected() { return false; }

	public boolean isSelecteable() { return false; }

	/**
	 * Asked before each redraw whether the row's data changed since it was drawn.
	 */
	public boolean isChanged() { return false; }
}
