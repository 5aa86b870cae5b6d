/*
 * Lets the player choose the type of a new game through the shared MainViewModel. Normal and hard
 * always start. TYPE_12 and TYPE_SMALL start only for supporters, and a lock view over each is
 * shown otherwise. The lock views follow the billing's in-app and subscription purchases, so
 * buying through the supporter button opens them without reopening the chooser.
 */
package eu.obdalia.merge.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.merge.Constants;
import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.MergeApplication;
import eu.obdalia.merge.MergeBilling;
import eu.obdalia.merge.R;

/**
 * Chooses the type of a new game. The 12 and small types are open to supporters only.
 */
public class NewGameTypeDialog extends FullWidthDialog {

    /**
     * Lock views over the two supporter-only types, set in onCreateView before updateLocks first
     * runs.
     */
    View locked12;
    View lockedSmall;

    private MainViewModel mViewModel;

    public static NewGameTypeDialog newInstance() {
        return new NewGameTypeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_new_game_type, container, false);

        // R.java has no id for the warning, so it is found by its tag
        view.findViewWithTag("newGameWarning").setVisibility(
                mViewModel.getCurrentGame().getValue() != null ? View.VISIBLE : View.GONE);

        // These must be set before updateLocks runs, whether from the observers or from the direct
        // call below.
        locked12 = view.findViewById(R.id.new12Locked);
        lockedSmall = view.findViewById(R.id.newSmallLocked);

        view.findViewById(R.id.newNormalButton).setOnClickListener(v -> startGame(Constants.TYPE_NORMAL, false));
        view.findViewById(R.id.newHardButton).setOnClickListener(v -> startGame(Constants.TYPE_HARD, false));
        // Only these two types are gated by supporter status.
        view.findViewById(R.id.new12Button).setOnClickListener(v -> startGame(Constants.TYPE_12, true));
        view.findViewById(R.id.newSmallButton).setOnClickListener(v -> startGame(Constants.TYPE_SMALL, true));

        view.findViewById(R.id.newSupporterButton).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            SupporterDialog.newInstance().show(getParentFragmentManager(), SupporterDialog.class.getName());
        });

        view.findViewById(R.id.gameTypeCancel).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            dismiss();
        });

        // A purchase made while the chooser is open opens the locked types
        MergeBilling billing = getBilling();
        // Tied to the view's lifecycle, so the observers stop when the view is destroyed.
        billing.getInAppPurchases().observe(getViewLifecycleOwner(), purchases -> updateLocks());
        billing.getSubsPurchases().observe(getViewLifecycleOwner(), purchases -> updateLocks());
        // Sets the locks even when neither purchase list holds a value yet to trigger an observer.
        updateLocks();

        return view;
    }

    private MergeBilling getBilling() {
        return ((MergeApplication) requireActivity().getApplication()).getBilling();
    }

    void updateLocks() {
        // GONE hides both locks for supporters, and VISIBLE shows them otherwise.
        int state = getBilling().isSupporter() ? View.GONE : View.VISIBLE;
        locked12.setVisibility(state);
        lockedSmall.setVisibility(state);
    }

    void startGame(int type, boolean supportersOnly) {
        ((MainActivity) requireActivity()).playClickSound();
        // A locked type still plays the click but returns before starting the game, leaving the
        // chooser open.
        if (supportersOnly && !getBilling().isSupporter()) {
            return;
        }
        mViewModel.startNewGame(requireActivity(), type);
        dismiss();
    }
}
