/*
 * Lists the four game types, each with its personal best from the shared MainViewModel and a
 * button. The button asks Play Games for that type's leaderboard screen and starts it.
 */
package eu.obdalia.merge.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.merge.Constants;
import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.R;
import eu.obdalia.merge.data.Game;

/**
 * The personal best of each game type, with a button to its Play Games leaderboard.
 */
public class ScoresDialog extends FullWidthDialog {

    private MainViewModel mViewModel;

    public static ScoresDialog newInstance() {
        return new ScoresDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_scores, container, false);

        setUpType(view, Constants.TYPE_NORMAL, R.id.scoreNormalText, R.id.scoreNormalButton);
        setUpType(view, Constants.TYPE_HARD, R.id.scoreHardText, R.id.scoreHardButton);
        setUpType(view, Constants.TYPE_12, R.id.score12Text, R.id.score12Button);
        setUpType(view, Constants.TYPE_SMALL, R.id.scoreSmallText, R.id.scoreSmallButton);

        view.findViewById(R.id.scoreClose).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            dismiss();
        });

        return view;
    }

    /**
     * Fills one type's text and wires its button. The type's name comes from Game.gameTypeName.
     */
    private void setUpType(View view, int type, int textId, int buttonId) {
        String text = Game.gameTypeName(requireContext(), type);
        Integer best = mViewModel.getPersonalBestScoreEver(type);
        // null or 0 means no best is known, and then only the type's name is shown.
        if (best != null && best > 0) {
            text += ", " + getString(R.string.personalMax, best);
        }
        ((TextView) view.findViewById(textId)).setText(text);

        view.findViewById(buttonId).setOnClickListener(v -> {
            Activity activity = requireActivity();
            ((MainActivity) activity).playClickSound();
            // The screen is started only when the intent arrives, and nothing happens on failure.
            // It starts from the activity, so the result goes there under RC_LEADERBOARD_UI.
            PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(Game.getLeaderboardId(type))
                    .addOnSuccessListener(intent -> activity.startActivityForResult(intent, Constants.RC_LEADERBOARD_UI));
        });
    }
}
