package eu.obdalia.merge.dialogs;

public class ScoresDialog extends FullWidthDialog {

    public static ScoresDialog newInstance() {
        return new ScoresDialog();
    }
}
