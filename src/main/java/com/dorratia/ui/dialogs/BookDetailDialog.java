/*
 * Shows a book's title and author in an alert dialog built from an inflatable layout. Callers call
 * set, and optionally setLayout, before showing it. onCreateDialog fills the views, and a static
 * flag tracks whether any instance is on screen.
 */
package com.dorratia.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dorratia.librarianbertine.R;

/**
 * A book's details: the given layout with its title and author, and an OK button.
 */
public class BookDetailDialog extends SherlockDialogFragment {
    /**
     * Callers read isShown to avoid opening a second one.
     */
    public static boolean isShown = false;
    String title;
    String author;
    /**
     * Any layout passed to setLayout must contain TextViews with the ids booktitle and author, or
     * onCreateDialog fails on a null view or the cast.
     */
    int layout = R.layout.dialog_book_details;

    public void set(String title, String author) {
        this.title = title;
        this.author = author;
    }

    public void setLayout(int layoutid) {
        layout = layoutid;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(layout, null);
        ((TextView) v.findViewById(R.id.booktitle)).setText(title);
        ((TextView) v.findViewById(R.id.author)).setText(author);
        // A null listener still dismisses the dialog, as AlertDialog buttons do by default.
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(v)
                .setPositiveButton(R.string.ok, null).create();
        // Set when the dialog is built and cleared in onDestroyView. Because it is static, one
        // flag covers every BookDetailDialog instance.
        isShown = true;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        isShown = false;
        super.onDestroyView();
    }
}
