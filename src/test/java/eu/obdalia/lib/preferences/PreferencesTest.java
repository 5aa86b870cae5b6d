/*
 * Exercises the static Preferences helpers against the Robolectric application in one preference
 * area named "p". Typed values round-trip, and a missing or wrongly typed key yields the caller's
 * default. Int lists are stored as comma-separated text, and the installation key persists until
 * the area is reset.
 */
package eu.obdalia.lib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesComeBackAndAnIntReadOfAnotherTypeGivesTheDefault() {
        Preferences.setStringUserPreference(c, "p", "s", "text", true);
        Preferences.setBooleanUserPreference(c, "p", "b", true);
        Preferences.setLongUserPreference(c, "p", "l", 1L << 40);
        Preferences.setIntUserPreference(c, "p", "i", 7);
        Preferences.setFloatUserPreference(c, "p", "f", 1.5f);
        // 0.1 + 0.2 is not exactly representable, so the zero-delta check further down proves the
        // double comes back bit for bit, not through a float.
        Preferences.setDoubleUserPreference(c, "p", "d", 0.1 + 0.2);

        assertEquals("text", Preferences.getStringUserPreference(c, "p", "s", null));
        assertTrue(Preferences.getBooleanUserPreference(c, "p", "b", false));
        assertEquals(1L << 40, Preferences.getLongUserPreference(c, "p", "l", 0));
        assertEquals(7, Preferences.getIntUserPreference(c, "p", "i", 0));
        assertEquals(1.5f, Preferences.getFloatUserPreference(c, "p", "f", 0), 0);
        assertEquals(0.1 + 0.2, Preferences.getDoubleUserPreference(c, "p", "d", 0), 0);
        assertEquals(2.5, Preferences.getDoubleUserPreference(c, "p", "none", 2.5), 0);
        // The key "l" holds a long; an int read of it returns the default -1 instead of throwing.
        assertEquals(-1, Preferences.getIntUserPreference(c, "p", "l", -1));

        // Storing null drops the value, so the next read gives the default "gone".
        Preferences.setStringUserPreference(c, "p", "s", null, false);
        Preferences.removePreference(c, "p", "b", true);
        assertEquals("gone", Preferences.getStringUserPreference(c, "p", "s", "gone"));
        assertFalse(Preferences.getAllUserPreferences(c, "p").containsKey("b"));
    }

    @Test
    public void intListsComeBackAndACorruptListThrows() {
        // A key never written gives null, while an empty list written below reads back as an empty
        // list, so callers can tell the two apart.
        assertNull(Preferences.getIntArrUserPreference(c, "p", "list"));
        Preferences.setIntArrUserPreference(c, "p", "list", new ArrayList<>(Arrays.asList(1, -2, 30)));
        assertEquals(Arrays.asList(1, -2, 30), Preferences.getIntArrUserPreference(c, "p", "list"));
        Preferences.setIntArrUserPreference(c, "p", "list", new ArrayList<>());
        assertTrue(Preferences.getIntArrUserPreference(c, "p", "list").isEmpty());

        // The list key is overwritten with raw text; the empty item between the commas cannot be
        // parsed as an int, so the read throws.
        Preferences.setStringUserPreference(c, "p", "list", "1,,2", true);
        assertThrows(NumberFormatException.class, () -> Preferences.getIntArrUserPreference(c, "p", "list"));
    }

    @Test
    public void installationKeyStaysUntilTheAreaIsReset() {
        String key = Preferences.getInstallationKey(c, "p", "key");
        assertEquals(key, Preferences.getInstallationKey(c, "p", "key"));
        Preferences.resetAll(c, "p");
        assertNotEquals(key, Preferences.getInstallationKey(c, "p", "key"));
    }
}
