/*
 * Shows a title and a block of text from string resources in a padded TextView, with no layout
 * file. The two resource ids are plain fields, so a subclass such as HelpActivity can set other
 * ones in its constructor before onCreate reads them.
 */
package com.dorratia.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorratia.librarianbertine.R;

/**
 * A screen of text, opened from the menu; HelpActivity shows its own title and text.
 */
public class AboutActivity extends SherlockActivity {

	int title = R.string.menu_about;
	int text = R.string.about_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		TextView textView = new TextView(this);
		// setPadding takes pixels, not density-independent units.
		textView.setPadding(24, 24, 24, 24);
		textView.setText(text);
		setContentView(textView);
	}
}
