/*
 * Tells the player about a new highest number. It shows the number as a tile and, in a row of
 * hexagons, the values new groups may hold at that level, taken from the shared MainViewModel's
 * current game.
 */
package eu.obdalia.merge.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.R;
import eu.obdalia.merge.data.Event;
import eu.obdalia.merge.ui.ImageWithTextView;

/**
 * Shows the new highest number as a tile and the values that new groups may hold at that level.
 */
public class NewMaxDialog extends FullWidthDialog {

    private static final String ARG_NUMBER = "number";

    /**
     * Reads only the event's new number, which a level-up event sets to the new level.
     */
    public static NewMaxDialog newInstance(Event event) {
        NewMaxDialog dialog = new NewMaxDialog();
        // Kept in the arguments, so a recreated dialog shows the same number
        Bundle args = new Bundle();
        args.putInt(ARG_NUMBER, event.getNewNumber());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainViewModel viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_new_max, container, false);
        int number = requireArguments().getInt(ARG_NUMBER);

        // The same label as the level on the main screen
        TextView title = view.findViewById(R.id.levelTitle);
        title.setText("Max " + number);
        ImageWithTextView maxTile = view.findViewById(R.id.levelMaxTile);
        // The number is drawn on the tile view, as on the board.
        maxTile.setNumber(number);

        // One hexagon per possible value, faded for the one the next level up eliminates, as in
        // the main screen's column
        LinearLayout nextTiles = view.findViewById(R.id.levelNextTiles);
        // The new number is used as the level. For example, 7 in a normal game gives [-2, 3, 4, 5,
        // 6], so 2 is shown faded followed by 3 to 6.
        for (int value : viewModel.getCurrentGame().getValue().getPossibleNextValues(number)) {
            TextView v = new TextView(requireContext());
            // abs removes the negative marker, which only sets the fading below.
            v.setText(Integer.toString(Math.abs(value)));
            if (value < 0) {
                v.setAlpha(0.5f);
            }
            v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            v.setBackgroundResource(R.drawable.hexagon);
            nextTiles.addView(v);
        }

        view.findViewById(R.id.levelClose).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            dismiss();
        });

        return view;
    }
}
