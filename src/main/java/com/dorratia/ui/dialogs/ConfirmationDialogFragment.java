/*
 * Shows a non-cancelable alert with one OK button and a shared message, optionally inside a custom
 * layout. onCreateDialog sets the static isShown flag and onDestroyView clears it. Between those
 * two calls, setTextMessage and setDialogInterface are ignored. OK runs the supplied callback's
 * onYes, or calls dismiss when no callback was set. The instance is retained across configuration
 * changes.
 */
package com.dorratia.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dorratia.librarianbertine.R;

public class ConfirmationDialogFragment extends SherlockDialogFragment {
    /**
     * Both fields are static, so setTextMessage on any instance changes the text of every later
     * dialog. Callers read isShown to avoid opening a second one; while one shows, neither setter
     * changes anything, so it keeps its text and callback.
     */
    public static String mTextMessage = "Would you like to save the message";
    public static boolean isShown = false;
    String mTextButtonOk = "Ok";
    ConfirmationDialogInterface dialogInterface = null;
    String title;
    /**
     * -1 means no custom layout, and onCreateDialog then uses the AlertDialogCustom theme.
     */
    int layout = -1;

    /**
     * Fills no arguments bundle, so the message, title and layout must be set through the setters
     * before show.
     */
    public static ConfirmationDialogFragment newInstance() {
        ConfirmationDialogFragment d = new ConfirmationDialogFragment();
        return d;
    }

    public void setDialogInterface(
            ConfirmationDialogInterface dialogInterface) {
        if (!isShown)
            this.dialogInterface = dialogInterface;
    }

    /**
     * A non-static inner class, so callers create it through an existing fragment, as in
     * dialog.new ConfirmationDialogInterface(). This dialog only ever calls onYes.
     */
    public class ConfirmationDialogInterface {
        public void onYes() {
        }

        public void onNo() {
        }
    }

    /**
     * Unlike the message and callback, the title is per instance and is not guarded by isShown.
     */
    public void setTitle(String title) {
        this.title = title;

    }

    public void setLayout(int layoutid) {
        layout = layoutid;
    }

    public void setTextMessage(String textMessage) {
        if (!isShown)
            mTextMessage = textMessage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder;

        if (layout == -1) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                    R.style.AlertDialogCustom));
        } else {

            // The custom view is inflated without a parent, and this builder uses the activity's
            // theme rather than AlertDialogCustom.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(layout, null);
            builder = new AlertDialog.Builder(getActivity()).setView(v);
        }

        builder.setMessage(mTextMessage)
                .setPositiveButton(mTextButtonOk,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A callback set before show receives the click. Without one, the
                                // fragment's dismiss is called.
                                if (dialogInterface != null)
                                    dialogInterface.onYes();
                                else
                                    dismiss();
                            }
                        }).setCancelable(false);
        builder.setTitle(title);
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // android automatically destroys fragments/dialogs/etc on orientation
        // change
        setRetainInstance(true);
        // Set as soon as the dialog is built. LoanFragment.showDialog and both setters here check
        // it.
        isShown = true;
        return dialog;
    }

    @Override
    public void onDestroyView() {

        // For a retained instance, the dismiss message and listener are cleared so that tearing
        // down the view does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
            getDialog().setOnDismissListener(null);
        }
        // Cleared on every view teardown; the next onCreateDialog sets it again.
        isShown = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

}
