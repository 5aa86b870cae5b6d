/*
 * Ends a game on screen. It shows the level of the shared MainViewModel's current game and, when
 * the caller flags it, a line for a new personal best. It then offers a new game or the menu, and
 * each button replaces this dialog with the next one.
 */
package eu.obdalia.merge.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.R;

/**
 * Game over: the level reached, a line for a new personal best, and the ways on (a new game or
 * the menu).
 */
public class EndOfGameDialog extends FullWidthDialog {

    private static final String ARG_NEW_PLAYER_MAX = "newPlayerMax";

    /**
     * The flag is kept in the arguments, so a recreated dialog still shows or hides the best line
     * the same way.
     */
    public static EndOfGameDialog newInstance(boolean newPlayerMax) {
        EndOfGameDialog dialog = new EndOfGameDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEW_PLAYER_MAX, newPlayerMax);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainViewModel viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_end_of_game, container, false);

        TextView score = view.findViewById(R.id.eogScore);
        // The level is the score, which is what getHighestNumber returns.
        score.setText(getString(R.string.eogLevel, viewModel.getCurrentGame().getValue().getHighestNumber()));

        boolean newPlayerMax = requireArguments().getBoolean(ARG_NEW_PLAYER_MAX);
        // GONE rather than INVISIBLE, so the hidden line takes no space.
        view.findViewById(R.id.eogHighScore).setVisibility(newPlayerMax ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.eogAgain).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            // The manager is read before dismiss(), and the next dialog is shown on the manager
            // that held this one.
            FragmentManager fragmentManager = getParentFragmentManager();
            dismiss();
            NewGameTypeDialog.newInstance().show(fragmentManager, NewGameTypeDialog.class.getName());
        });

        view.findViewById(R.id.eogMenu).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            FragmentManager fragmentManager = getParentFragmentManager();
            dismiss();
            MenuDialog.newInstance().show(fragmentManager, MenuDialog.class.getName());
        });

        return view;
    }
}
