/*
 * Shows a message in a DialogFragment, either as a plain alert or as a confirmation that calls an
 * OnConfirmListener. The message travels in the fragment's arguments, and the listener is held in
 * a field that is set before show, under one fixed fragment tag.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Alerts, and confirmations whose OK calls the listener back.
 */
public class Dialogs {

    public interface OnConfirmListener {
        void onConfirm(DialogInterface dialog, int which);
    }

    /**
     * An alert is simply a confirmation with no listener, so it gets a single OK that only
     * dismisses it.
     */
    public static void showAlert(FragmentManager fragmentManager, String message) {
        showConfirm(fragmentManager, message, null);
    }

    /** With a listener the dialog also has a cancel button. */
    public static void showConfirm(FragmentManager fragmentManager, String message, OnConfirmListener listener) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        // This must be set before show, because onCreateDialog reads it to choose which buttons to
        // build.
        fragment.listener = listener;
        fragment.show(fragmentManager, "com.naver.glink.MESSAGE_DIALOG");
    }

    public static class MessageDialogFragment extends DialogFragment {
        private OnConfirmListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString("message"));
            // Without a listener there is only an OK that dismisses. With one, Cancel dismisses
            // and OK calls onConfirm with the dialog and the button index.
            if (listener == null) {
                return builder.setPositiveButton(android.R.string.ok, null).create();
            }
            return builder.setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onConfirm(dialog, which);
                        }
                    }).create();
        }
    }
}
