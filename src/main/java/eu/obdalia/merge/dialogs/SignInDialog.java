/*
 * Offers Play Games sign-in or playing on without it. After a successful sign-in it asks the
 * shared MainViewModel to load the player's bests and then closes.
 */
package eu.obdalia.merge.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.R;

/**
 * Asks the player to sign in to Play Games, or to play on without it.
 */
public class SignInDialog extends FullWidthDialog {

    private MainViewModel mViewModel;

    public static SignInDialog newInstance() {
        return new SignInDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        view.findViewById(R.id.siSignIn).setOnClickListener(v -> {
            // Taken before the asynchronous sign-in, so the callback uses this activity.
            Activity activity = requireActivity();
            ((MainActivity) activity).playClickSound();
            // Only success is handled. When sign-in fails the dialog stays open, so the player can
            // retry or close it.
            PlayGames.getGamesSignInClient(activity).signIn().addOnSuccessListener(result -> {
                // Load the bests from the leaderboards once signed in
                mViewModel.tryLoadMyScores(activity);
                dismiss();
            });
        });

        view.findViewById(R.id.siClose).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).playClickSound();
            dismiss();
        });

        return view;
    }
}
