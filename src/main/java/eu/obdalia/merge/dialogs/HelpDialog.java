package eu.obdalia.merge.dialogs;

public class HelpDialog extends FullWidthDialog {

    public static HelpDialog newInstance() {
        return new HelpDialog();
    }
}
