/*
 * Builds a titled pick list from its arguments and reports the picked string on the SDK event bus
 * rather than through a callback. A receiver therefore matches the event's tag against the tag it
 * showed the dialog with. The title, the items and the checked index all live in the arguments.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.naver.glink.android.sdk.SdkState;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items to pick from; the picked item is posted as an ItemClickedEvent under the
 * dialog's tag.
 */
public class ItemsDialogFragment extends DialogFragment {

    /**
     * tag is the fragment's own tag, so several pick lists can share this one event type.
     */
    public static class ItemClickedEvent {
        public final String tag;
        public final String item;

        ItemClickedEvent(String tag, String item) {
            this.tag = tag;
            this.item = item;
        }
    }

    /** checked is the index of the item shown as chosen; -1 for none. */
    public static ItemsDialogFragment newInstance(String title, List<String> items, int checked) {
        ItemsDialogFragment fragment = new ItemsDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        // Copied into an ArrayList because the Bundle stores string lists only as ArrayList.
        args.putStringArrayList("items", new ArrayList<>(items));
        args.putInt("checked", checked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> items = getArguments().getStringArrayList("items");
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, then the event carries the label at the clicked
                // index; for example, which 2 of [A, B, C] posts C.
                dialog.dismiss();
                SdkState.bus().post(new ItemClickedEvent(getTag(), items.get(which)));
            }
        };
        String[] labels = items.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title"));
        int checked = getArguments().getInt("checked");
        // A negative checked gives a plain list, while 0 or more shows radio buttons with that
        // item marked; in either case a tap posts at once.
        return (checked < 0 ? builder.setItems(labels, listener)
                : builder.setSingleChoiceItems(labels, checked, listener)).create();
    }
}
