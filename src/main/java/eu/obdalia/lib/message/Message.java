/*
 * Holds one user message: its text, a Snackbar duration, and an optional click action with its
 * button label. The package's message queue reads these fields directly.
 */
package eu.obdalia.lib.message;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

/** This is food for the MessageQueue. This is the class for displaying user messages. */

@SuppressWarnings("WeakerAccess")
public class Message {

    CharSequence text;
    int duration;
    String actionText = null;
    View.OnClickListener action = null;

    // -----------------------
    // Constructors
    // -----------------------
    public Message(CharSequence text, int duration) {
        this.text = text;
        this.duration = duration;
    }

    public Message(CharSequence text) {
        // Without a duration, the message uses Snackbar.LENGTH_SHORT.
        this(text, Snackbar.LENGTH_SHORT);
    }

    // -----------------------
    // Message object functions
    // -----------------------

    @Override
    public String toString() {
        return "Message{" +
               "text='" + text + '\'' +
               ", duration=" + duration +
               '}';
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public Message setAction(View.OnClickListener action, String actionText) {
        this.action = action;
        this.actionText = actionText;
        return this;
    }

    /**
     * Returns the stored listener, or null when setAction was never called.
     */
    public View.OnClickListener getAction(FragmentActivity act) {
        return action;
    }

    @Override
    public boolean equals(Object o) {
    	if(o instanceof Message) { // Its my object ...
			Message m = (Message)o;
            // Two messages are equal when their text matches, whatever their duration or action; a
            // null text throws NullPointerException here.
            return text.equals(m.text);
    	}
        // Any other object falls back to identity comparison.
        return super.equals(o);
    }
}
