/*
 * Builds the main menu from a layout and wires each control. New game replaces the menu with the
 * type chooser, while scores and supporter open on top of it. Four links open web pages, and two
 * switches change the sound and new-best-dialog settings both in the shared MainViewModel and in
 * stored preferences. The app's version name is shown, or an unknown text when it cannot be read.
 */
package eu.obdalia.merge.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.merge.Constants;
import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.R;

/**
 * The main menu: new game, scores, supporter, links, settings and the app's version.
 */
public class MenuDialog extends FullWidthDialog {

    /**
     * The activity's MainViewModel, shared with the other dialogs and read for the switches' start
     * states.
     */
    private MainViewModel mViewModel;

    public static MenuDialog newInstance() {
        return new MenuDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // The chooser is shown first and the menu dismissed after, so only the chooser stays.
        view.findViewById(R.id.menuNewGame).setOnClickListener(v -> {
            playClickSound();
            NewGameTypeDialog.newInstance().show(getParentFragmentManager(), NewGameTypeDialog.class.getName());
            dismiss();
        });
        // Scores and supporter open over the menu, which stays for when they close.
        view.findViewById(R.id.menuScore).setOnClickListener(v -> {
            playClickSound();
            ScoresDialog.newInstance().show(getParentFragmentManager(), ScoresDialog.class.getName());
        });
        view.findViewById(R.id.menuSupporter).setOnClickListener(v -> {
            playClickSound();
            SupporterDialog.newInstance().show(getParentFragmentManager(), SupporterDialog.class.getName());
        });

        // Each link's address comes from a string resource.
        setLink(view, R.id.menuMergeWebPage, R.string.linkMergeWebPage);
        setLink(view, R.id.menuLingonberryGames, R.string.linkGames);
        setLink(view, R.id.menuDiscordJoin, R.string.linkDiscordJoin);
        setLink(view, R.id.menuDiscordOpen, R.string.linkDiscordOpen);

        // Settings take effect at once and are kept for the next start of the view model
        SwitchCompat sound = view.findViewById(R.id.settingSound);
        // Checked before the listener is set, so the start state neither writes the preference nor
        // plays a click.
        sound.setChecked(mViewModel.isSoundEnabled());
        sound.setOnCheckedChangeListener((b, checked) -> {
            // The view model is updated first, so the change holds in this session, and the stored
            // preference is written next.
            mViewModel.setSoundEnabled(checked);
            Preferences.setBooleanUserPreference(requireContext(), Constants.SETTINGS, Constants.SETTING_SOUND, checked);
            playClickSound();
        });
        SwitchCompat maxDialog = view.findViewById(R.id.settingMaxDialog);
        maxDialog.setChecked(mViewModel.isShowMaxDialog());
        maxDialog.setOnCheckedChangeListener((b, checked) -> {
            mViewModel.setShowMaxDialog(checked);
            Preferences.setBooleanUserPreference(requireContext(), Constants.SETTINGS, Constants.SETTING_SHOW_MAX_DIALOG, checked);
            playClickSound();
        });

        // Stays null when the package lookup fails or the package has no version name.
        String version = null;
        try {
            version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Shown as unknown below
        }
        if (version == null) {
            version = getString(R.string.unknown);
        }
        ((TextView) view.findViewById(R.id.aboutVersion)).setText(getString(R.string.versionText, version));

        view.findViewById(R.id.menuClose).setOnClickListener(v -> {
            playClickSound();
            dismiss();
        });

        return view;
    }

    /**
     * Opens the address from the string resource with ACTION_VIEW in whatever app handles it.
     */
    private void setLink(View view, int id, int link) {
        view.findViewById(id).setOnClickListener(v -> {
            playClickSound();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(link))));
        });
    }

    private void playClickSound() {
        ((MainActivity) requireActivity()).playClickSound();
    }
}
