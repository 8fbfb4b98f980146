/*
 * A ListView subclass that only passes the XML constructor through, so layouts can inflate it by
 * class name.
 */
package com.dorratia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the requests screen, showing an AmazingAdapter.
 */
public class AmazingListView extends ListView {

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
