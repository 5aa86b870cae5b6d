package eu.obdalia.merge.dialogs;

public class EndOfGameDialog extends FullWidthDialog {

    public static EndOfGameDialog newInstance(boolean newPlayerMax) {
        return new EndOfGameDialog();
    }
}
