package eu.obdalia.merge.dialogs;

public class NextInfoDialog extends FullWidthDialog {

    public static NextInfoDialog newInstance() {
        return new NextInfoDialog();
    }
}
