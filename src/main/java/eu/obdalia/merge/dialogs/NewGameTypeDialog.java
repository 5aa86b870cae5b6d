package eu.obdalia.merge.dialogs;

public class NewGameTypeDialog extends FullWidthDialog {

    public static NewGameTypeDialog newInstance() {
        return new NewGameTypeDialog();
    }
}
