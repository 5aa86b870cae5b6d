/*
 * Widens every dialog of the game to the screen's width, with the height following the content.
 */
package eu.obdalia.merge.dialogs;

import android.app.Dialog;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the game's dialogs: the dialog window spans the screen's width.
 */
public class FullWidthDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Set in onStart, when the window exists. getDialog() is null when the fragment is not
        // shown as a dialog.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
