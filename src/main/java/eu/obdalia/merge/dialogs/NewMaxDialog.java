package eu.obdalia.merge.dialogs;

import eu.obdalia.merge.data.Event;

public class NewMaxDialog extends FullWidthDialog {

    public static NewMaxDialog newInstance(Event event) {
        return new NewMaxDialog();
    }
}
