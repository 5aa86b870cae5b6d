package eu.obdalia.merge.dialogs;

public class SignInDialog extends FullWidthDialog {

    public static SignInDialog newInstance() {
        return new SignInDialog();
    }
}
