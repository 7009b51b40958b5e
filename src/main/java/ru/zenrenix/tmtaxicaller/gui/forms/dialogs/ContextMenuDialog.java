/*
 * A titled list dialog whose title, items and listener are all supplied through the constructor. A
 * tap reports the item's index to the listener and closes the dialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A titled list of menu items; the chosen position goes to the listener.
 */
public class ContextMenuDialog extends DialogFragment {
    private final String mTitle;
    private final String[] mItems;
    /**
     * Called with the tapped index; it is never null-checked before use.
     */
    private final SelectItemListnener mListener;

    /**
     * Stores the array as given, so the positions reported later refer to this same array.
     */
    public ContextMenuDialog(String title, String[] items, SelectItemListnener listener) {
        mTitle = title;
        mItems = items;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setItems(mItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based index into mItems, so 0 means the first item.
                        mListener.onSelectItem(which);
                    }
                })
                .create();
    }

    public interface SelectItemListnener {
        void onSelectItem(int position);
    }
}
