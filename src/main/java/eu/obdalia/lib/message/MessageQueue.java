package eu.obdalia.lib.message;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedules Snackbar messages so the users does not get overloaded by all messages at once.
 * The messages can be in different format. See Message objects.
 * This singleton does contain the code for getting activity and show the Snackbar messages.
 * Current activity is kept in a WeakReference as actRef.
 * The activity must be set via the setActivity() function. If not set, little or nothing will happen.
 */
public class MessageQueue {

    //---------------------------

    /**
     * The singleton instance
     */
    static MessageQueue self;
    /**
     * A debug log of functions called. Debugging only.
     */
    static ArrayList<String> debugLog = new ArrayList<>();
    /**
     * Default action text. Used if no action text is set by coder.
     */
    static String defaultActionText = "OK";
    /**
     * A default, do nothing, old school style
     */
    static View.OnClickListener defaultAction = view -> {
    };

    // -----------------------------

    ArrayList<Message> queue = new ArrayList<>(); // To store messages between activities
    Snackbar visibleSnackBar = null; // For storing handle to current message displayed
    WeakReference<FragmentActivity> actRef;

    /**
     * Add a line to debuglog, which is kept to not spend too much memory
     */
    static void debug(String debugText) {
        // The timestamp is in whole seconds. Only the newest 50 lines are kept.
        debugLog.add(System.currentTimeMillis() / 1000 + ":" + debugText);
        while (debugLog.size() > 50) {
            debugLog.remove(0);
        }
    }

    // -----------------------------
    // Functions
    // -----------------------------

    public static String getDebugLog() {
        final StringBuilder str = new StringBuilder();
        for (String s : debugLog) {
            str.append(s).append("\n");
        }
        return str.toString();
    }

    public static MessageQueue getInstance() {
        // This fast path takes no lock. The second null check inside the lock stops two threads
        // from each creating an instance.
        if (self != null) {
            return self;
        }

        synchronized (MessageQueue.class) {
            if (self == null) {
                self = new MessageQueue();
            }
        }

        return self;
    }

    private MessageQueue() {
    }

    public void clearMessages() {
        // The visible Snackbar's dismiss callback then finds nothing queued, so nothing more is
        // shown.
        queue.clear();
        if (visibleSnackBar != null) {
            visibleSnackBar.dismiss();
        }
        debug("clear");
    }

    public static void addMessage(Message m) {
        debug("add: " + m.text);

        // If this message is the same as ongoing message -> do not stuff queue
        // This is applicable in cases when all fragments add a message onResume
        MessageQueue mq = getInstance();
        // Only the last queued message is compared, so A, B, A are all kept. The visible message
        // stays queued until it is dismissed, so it counts as last.
        Message lastMessage = mq.getLastMessage();
        if (lastMessage != null && lastMessage.equals(m)) {
            return;
        }

        // Add to queue
        mq.queue.add(m);
        // The message shows at once only if an activity is set and no Snackbar is visible.
        // Otherwise it waits in the queue.
        mq.handleMessagesInQueue();
    }

    public void setActivity(FragmentActivity act) {
        if (visibleSnackBar != null) {
            try {
                visibleSnackBar.dismiss();
            } catch (Exception ignored) {
            }
        }
        // The old head stays queued until a dismiss callback removes it, so clearing this lets the
        // new activity show it again.
        visibleSnackBar = null;

        debug("setAct: " + (act == null ? "null" : "act"));
        // A weak reference does not keep a finished activity alive. A null act gives a reference
        // that yields null, which stops display.
        actRef = new WeakReference<> (act);
        handleMessagesInQueue();
    }

    public static void setDefaultActionText(String t) {
        defaultActionText = t;
    }

    public static void setDefaultAction(View.OnClickListener action) {
        defaultAction = action;
    }

    /**
     * This searches depth first, so a visible DialogFragment nested deeper wins over its parents.
     * It returns null when no visible dialog view is found.
     */
    private View findViewSub(FragmentManager fm) {
        final List<Fragment> fragments = fm.getFragments();
        for (Fragment subFrag : fragments) {
            try {
                // getChildFragmentManager throws IllegalStateException for a fragment not attached
                // to a host. The catch skips such fragments.
                final View subView = findViewSub(subFrag.getChildFragmentManager());
                if (subView != null) {
                    return subView;
                }

                // If a dialog, use that view
                if (subFrag instanceof DialogFragment) {
                    View subViewDialog = subFrag.getView();
                    if ((subViewDialog != null) && subFrag.isVisible()) {
                        return subViewDialog;
                    }
                }
            }
            catch (IllegalStateException ise) {
                // Does not matter. Continue with the next fragment.
            }
        }
        return null;
    }

    private void handleMessagesInQueue() {

        FragmentActivity act = actRef != null ? actRef.get() : null;
        debug("handle act:" + (act == null ? "null" : "act")
                              + " vissb:" + (visibleSnackBar == null ? "null" : "vissb")
                              + " q empty:" + queue.isEmpty());

        // No use to do anything if current messages is displayed or no activity found
        if ((act == null) || (visibleSnackBar != null) || queue.isEmpty()) {
            // Only one Snackbar is shown at a time. The next one is started from the dismiss or
            // detach callbacks.
            return;
        }

        // We should display, so put on my list
        Message head = queue.get(0);

        // head is read but not removed. It stays first in the queue until its Snackbar is
        // dismissed.
        View v = findViewSub(act.getSupportFragmentManager());

        debug("display subv:" + (v != null ? "subview" : "null") + " m:" + (head == null ? "m null" : head.text));

        if (v == null) {
            // With no dialog view, the Snackbar attaches to the activity's content root.
            v = act.findViewById(android.R.id.content);
        }

        // Make Snackbar
        visibleSnackBar = Snackbar.make(v, head.text, head.duration); // -1 = 'short'

        // Listen for the view being detached, then the message is gone too
        View.OnAttachStateChangeListener viewStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                debug("message detached:" + (head == null ? "m null" : head.text));
                // When the anchor view goes away, for example because a dialog closed, head is not
                // removed here, so it can be shown again on the next pass.
                visibleSnackBar = null;
                // Once a message is displayed, wait a time before another one. This will make it possible to fade out.
                new Handler().postDelayed(
                        () -> handleMessagesInQueue(), 500);
            }
        };
        v.addOnAttachStateChangeListener(viewStateListener);
        final View anchor = v;
        visibleSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                debug("message dismissed:" + (head == null ? "m null" : head.text));
                // This stops a later detach of the anchor from starting a second display cycle for
                // a message that is already gone.
                anchor.removeOnAttachStateChangeListener(viewStateListener); // Don't bother about onViewDetached anymore
                super.onDismissed(transientBottomBar, event);
                // A Snackbar dismissed by setActivity may report this after its message is shown
                // again, so it leaves the queue to the Snackbar that now shows it.
                if (visibleSnackBar != null && visibleSnackBar != transientBottomBar) {
                    return;
                }
                // remove(Object) uses Message.equals, so it drops the first queued message with
                // the same text.
                queue.remove(head);// Dismissing is also done after an action..
                visibleSnackBar = null;
                handleMessagesInQueue();
            }
        });

        // Use default OK button unless message did provide another action
        View.OnClickListener okAction = head.getAction(act);
        if (okAction == null) {
            okAction = defaultAction;
        }
        String buttonText = defaultActionText;

        // If message contain their own action, use it
        if (head.actionText != null) {
            buttonText = head.actionText;
        }

        visibleSnackBar.setAction(buttonText, okAction);
        visibleSnackBar.show();
    }

    Message getLastMessage() {
        // This returns null on an empty queue, so addMessage always enqueues then.
        if (queue.isEmpty()) {
            return null;
        }

        try {
            return queue.get(queue.size() - 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Get in trouble with multi thread should not matter
        }
        return null;
    }
}
