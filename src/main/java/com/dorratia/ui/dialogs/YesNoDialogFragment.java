/*
 * Shows a two-button alert whose message, title and callback live in static fields, so a setter
 * called on any instance applies to every later dialog. Before building, onCreateDialog switches
 * the fragment's resource locale to the app language and reads the yes and no labels again. Yes
 * calls the shared callback's onYes and No calls its onNo.
 */
package com.dorratia.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;

import java.util.Locale;

public class YesNoDialogFragment extends SherlockDialogFragment {
    static String mTextMessage = "Would you like to save the message";
    String mTextButtonYes = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_yes);
    String mTextButtonNo = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_no);
    /**
     * Must be set before a button is pressed, since both click handlers call it without a null
     * check.
     */
    static YesNoDialogInterface dialogInterface = null;
    static String title = "Login Information";

    /**
     * A non-static inner class, so instances are made through an existing fragment. Both methods
     * are empty defaults meant to be overridden.
     */
    public class YesNoDialogInterface {
        public void onYes() {
        }

        public void onNo() {
        }
    }

    /**
     * Only the title persists. The two labels are read again from resources in onCreateDialog,
     * which replaces the values given here.
     */
    public void setTitle(String title, String yes, String no) {
        YesNoDialogFragment.title = title;
        this.mTextButtonYes = yes;
        this.mTextButtonNo = no;
    }

    public void setDialogInterface(YesNoDialogInterface dialogInterface) {
        YesNoDialogFragment.dialogInterface = dialogInterface;
    }

    public void setTextMessage(String mTextMessage) {
        YesNoDialogFragment.mTextMessage = mTextMessage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Use the Builder class for convenient dialog construction
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Lowercases the app language code, so "NL" becomes "nl", and writes it into this
        // Resources configuration. Later lookups through these resources use that locale as well.
        conf.locale = new Locale(DorraTiaApp.getApplication().getLanguage().toLowerCase());
        res.updateConfiguration(conf, dm);

        // Read after the configuration update, which overrides any labels passed to setTitle.
        mTextButtonYes = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_yes);
        mTextButtonNo = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_no);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.AlertDialogCustom));

        builder.setMessage(mTextMessage)
                .setPositiveButton(mTextButtonYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialogInterface.onYes();
                            }
                        })
                .setNegativeButton(mTextButtonNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialogInterface.onNo();
                            }
                        });
        // The title is static and stays "Login Information" until setTitle runs.
        builder.setTitle(title);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
}
