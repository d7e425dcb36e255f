/*
 * Adapts a list of EnhancedListItem objects for a list widget and hides items whose isVisible is
 * false. getCount, getItem and every position-based method count visible items only, while
 * getAllItems and the selection queries walk the full backing list through the superclass. Each
 * item supplies its own layout and fills its own view, and the optional layout array maps those
 * layouts to view types so recycled views come back with a matching layout. Selection mode and a
 * selection-changed callback are kept here, but each item holds its own selected state.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	private boolean iSelecting = false;
	/**
	 * Layout resource ids in view-type order; null means a single view type.
	 */
	private int[] iLayoutViews = null;
	private OnSelectionChanged iOnSelectionChanged = null;
	
	public EnhancedArrayAdapter(Context context, int[] layoutviews) {
		super(context, 0, new ArrayList<EnhancedListItem>());
		iLayoutViews = layoutviews;
	}
	
	public EnhancedArrayAdapter(Context context) {
		this(context, null);
	}
	
	@Override
	public int getCount() {
		// Counts visible items only, e.g. three items with the middle one hidden give 2.
		int count = 0, items = super.getCount();
		for (int i=0; i<items; i++) if (super.getItem(i).isVisible()) count++;
		return(count);
	}
	
	@Override
	public EnhancedListItem getItem(int position) {
		int count = super.getCount();
		for (int i=0; i<count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible()) {
				position--;
				if (position < 0) return(item);
			}
		}
		return(null);
	}
	
	public List<EnhancedListItem> getAllItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i=0; i<count; i++) result.add(super.getItem(i));
		return(result);
	}
	
	public List<EnhancedListItem> getItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i=0; i<count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible()) result.add(item);
		}
		return(result);
	}
	
	/**
	 * Positions here are visible ones, so hidden items never match.
	 */
	public List<EnhancedListItem> getItems(int layout) {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = getCount();
		for (int i=0; i<count; i++) {
			EnhancedListItem item = getItem(i);
			if (item.getLayout() == layout) result.add(item); 
		}
		return(result);
	}
	
	public int getPosituion(EnhancedListItem item) {
		int count = super.getCount();
		for (int i=0; i<count; i++) {
			if (getItem(i) == item) return(i);
		}
		return(-1);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return(getItem(position).isEnabled());
	}
	
	public boolean isVisible(int position) {
		return(getItem(position).isVisible());
	}
	
	/**
	 * Adds items one at a time through ArrayAdapter.add; a null list adds nothing.
	 */
	public void addAll(List<? extends EnhancedListItem> items) {
		if (items != null) for (EnhancedListItem item : items) add(item);
	}
	
	public void reload(List<? extends EnhancedListItem> items) {
		clear();
		addAll(items);
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the length of the layout array so every index returned by getItemViewType is
		// in range.
		return((iLayoutViews == null)?1:iLayoutViews.length);
	}
	
	@Override
	public int getItemViewType(int position) {
		if (iLayoutViews != null) {
			// The view type is the index of the item's layout in the array, or 0 when that layout
			// is not listed.
			int layoutid = getItem(position).getLayout();
			for (int i=0; i<iLayoutViews.length; i++)
				if (iLayoutViews[i] == layoutid) return(i);
		}
		return(0);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
	    EnhancedListItem item = getItem(position);
		// A recycled view is reused as it is, relying on the view type to match its layout;
		// initializeView runs for both new and recycled views.
		if (view == null) view = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(item.getLayout(), null);
		item.initializeView(getContext(), view, position);
		return(view);
	}
	
	/**
	 * position is a visible position; out of range, it returns null and removes nothing.
	 */
	public EnhancedListItem remove(int position) {
		EnhancedListItem item = getItem(position);
		if (item != null) remove(item);
		return(item);
	}

	public void setSelecting(boolean selecting) {
		iSelecting = selecting;
		// Refreshes the list so items can redraw for the new mode.
		notifyDataSetChanged();
	}
	
	public boolean isSelecting() {
		return(iSelecting);
	}
	
	/**
	 * The item and its state are not passed on; the listener queries the adapter itself.
	 */
	public void selectionChanged(EnhancedListItem item, boolean selected) {
		if (iOnSelectionChanged != null) iOnSelectionChanged.onSelectionChanged(this);
	}
	
	public void setOnSelectionChangedListener(OnSelectionChanged listener) {
		iOnSelectionChanged = listener;
	}
	
	/**
	 * Hidden items are left out even when they are selected.
	 */
	public List<EnhancedListItem> getSelectedItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i=0; i<count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelected()) result.add(item);
		}
		return(result);
	}
	
	public boolean selectionExists() {
		int count = super.getCount();
		for (int i=0; i<count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelected()) return(true);
		}
		return(false);
	}
	
	/**
	 * True if at least one visible item can be selected.
	 */
	public boolean selectionSupported() {
		int count = super.getCount();
		for (int i=0; i<count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelecteable()) return(true);
		}
		return(false);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// isChanged is called on every item, hidden ones included, before the views are told to
		// refresh.
		for (EnhancedListItem item : getAllItems()) item.isChanged();
		super.notifyDataSetChanged();
	}
	
	public interface OnSelectionChanged {
		public void onSelectionChanged(EnhancedArrayAdapter adapter);
	}
}
