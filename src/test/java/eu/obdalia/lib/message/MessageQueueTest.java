/*
 * Checks the shared MessageQueue singleton. It shows its queued messages as snackbars one at a
 * time and keeps the shown one at the head of the queue until it times out. Each snackbar goes on
 * a visible dialog's window, or else on the activity's.
 */
package eu.obdalia.lib.message;

import static eu.obdalia.merge.Host.idle;
import static eu.obdalia.merge.Host.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.obdalia.merge.Host;
import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.dialogs.SignInDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    @After
    public void clearMessages() {
        // The queue is a singleton that outlives each test, so leftover messages or a visible
        // snackbar would leak into the next test; idle runs the work that clearing posts to the
        // main looper.
        MessageQueue.getInstance().clearMessages();
        idle();
    }

    @Test
    public void messagesShowOneAtATimeOnTheVisibleDialogElseOnTheActivity() {
        MainActivity activity = Host.start(null);
        MessageQueue mq = MessageQueue.getInstance();
        mq.clearMessages();
        DialogFragment signIn = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SignInDialog.class.getName());

        MessageQueue.addMessage(new Message("first"));
        MessageQueue.addMessage(new Message("second"));
        // Adding the same text again is dropped, so the queue ends up with two entries, not three.
        MessageQueue.addMessage(new Message("second"));
        idle();
        assertEquals(2, mq.queue.size());
        assertEquals("first", mq.queue.get(0).text);
        assertSame(signIn.getDialog().getWindow().getDecorView(), mq.visibleSnackBar.getView().getRootView());

        // Three seconds let the first snackbar time out, which removes it from the queue and shows
        // the next one, still on the sign-in dialog.
        idleFor(3);
        assertEquals(1, mq.queue.size());
        assertEquals("second", mq.queue.get(0).text);
        assertSame(signIn.getDialog().getWindow().getDecorView(), mq.visibleSnackBar.getView().getRootView());

        signIn.dismiss();
        idleFor(6);
        assertEquals(0, mq.queue.size());
        assertNull(mq.visibleSnackBar);
        MessageQueue.addMessage(new Message("third"));
        idle();
        assertSame(activity.getWindow().getDecorView(), mq.visibleSnackBar.getView().getRootView());
    }

    @Test
    public void aRecreatedActivityShowsTheVisibleMessageAgainAndKeepsTheRestQueued() {
        ActivityController<MainActivity> controller = Host.startController(null);
        MessageQueue mq = MessageQueue.getInstance();
        mq.clearMessages();
        MessageQueue.addMessage(new Message("first"));
        MessageQueue.addMessage(new Message("second"));
        idle();

        // Recreation replaces the activity, so the queue must show its head again on the new one
        // without losing the entry behind it.
        controller.recreate();
        idle();
        assertEquals(2, mq.queue.size());
        TextView shown = mq.visibleSnackBar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("first", shown.getText().toString());
        assertTrue(mq.visibleSnackBar.isShownOrQueued());
    }
}
