/*
 * Splits row creation in two for sectioned lists. Subclasses build each row in getAmazingView, and
 * the final getView then asks the SectionIndexer methods whether that row opens its section.
 * configurePinnedHeader and onNextPageRequested are hooks for the list that shows the adapter.
 */
package com.dorratia.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * A sectioned list adapter: each row comes from getAmazingView, and bindSectionHeader shows or
 * hides the row's section header.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * For adapters that load their rows page by page.
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * displaySectionHeader is true for the first row of a section.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * Final, so every subclass goes through the header check.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		// A row opens its section when the first position of its own section is the row itself.
		// With sections starting at 0 and 3, position 3 gives true and position 4 gives false.
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		return view;
	}
}
