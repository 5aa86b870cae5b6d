package eu.obdalia.merge.dialogs;

public class MenuDialog extends FullWidthDialog {

    public static MenuDialog newInstance() {
        return new MenuDialog();
    }
}
