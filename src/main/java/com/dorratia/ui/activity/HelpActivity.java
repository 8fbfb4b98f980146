/*
 * Reuses AboutActivity's screen; its constructor runs after the superclass field initializers, so
 * the help title and text replace the about ones before onCreate.
 */
package com.dorratia.ui.activity;

import com.dorratia.librarianbertine.R;

public class HelpActivity extends AboutActivity {

	public HelpActivity() {
		title = R.string.menu_help;
		text = R.string.help_text;
	}
}
