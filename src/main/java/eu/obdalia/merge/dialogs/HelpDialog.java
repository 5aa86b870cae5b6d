/*
 * Shows the rules from a static layout. The close button plays a click and dismisses the dialog.
 */
package eu.obdalia.merge.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.R;

/**
 * How to play: static texts and a close button.
 */
public class HelpDialog extends FullWidthDialog {

    public static HelpDialog newInstance() {
        return new HelpDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        // The only control. Everything else in the layout is text.
        view.findViewById(R.id.helpClose).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            dismiss();
        });

        return view;
    }
}
