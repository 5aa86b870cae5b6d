/*
 * Explains the column of possible next values. The text names the lowest value dealt at the
 * current game's level, read from the shared MainViewModel.
 */
package eu.obdalia.merge.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.R;
import eu.obdalia.merge.data.Game;

/**
 * Explains the column of possible next values and names the value the next level up eliminates.
 */
public class NextInfoDialog extends FullWidthDialog {

    public static NextInfoDialog newInstance() {
        return new NextInfoDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainViewModel viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_next_info, container, false);

        // The lowest possible value is the next to go; it is negative when the next level up
        // eliminates it
        Game game = viewModel.getCurrentGame().getValue();
        // abs strips the marker. For example, level 6 of a normal game gives [-1, 2, 3, 4, 5], so
        // the text names 1.
        int lowest = Math.abs(game.getPossibleNextValues(game.getCurrentLevel()).get(0));
        TextView eliminate = view.findViewById(R.id.possibleNextEliminate);
        eliminate.setText(getString(R.string.possibleNextEliminate, lowest));

        view.findViewById(R.id.nextInfoClose).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            dismiss();
        });

        return view;
    }
}
