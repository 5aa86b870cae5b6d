package eu.obdalia.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * These are static helpers over SharedPreferences in MODE_PRIVATE. Each call looks up the named
 * preference file again. The get methods throw ClassCastException when the key holds another type,
 * except the int getter.
 */
public class Preferences {

    /**
     * Get or generate installation key from application in preferences.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @return The one and only installation key.
     */
    public static String getInstallationKey(Context ctx, String prefName, String key) {
        // The first call makes a random UUID and stores it. Later calls return the same value
        // until resetAll or removePreference clears the key.
        String installationKey = getStringUserPreference(ctx, prefName, key, null);
        if (installationKey == null) {
            installationKey = UUID.randomUUID().toString();
            // apply() updates the in-memory values at once, so a read right after in the same
            // process already sees the key. The disk write happens later.
            setStringUserPreference(ctx, prefName, key, installationKey, false);
        }
        return installationKey;
    }

    /**
     * Clears all values in a preference area.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     */
    public static void resetAll(Context ctx, String prefName) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // This is asynchronous. Reads in the same process see the empty area at once.
        settings.edit().clear().apply();
    }

    /**
     * Remove a preferences value.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param sync     true=Synchronous, i e the returned value have been set! More sync is safer and slower!
     */
    public static void removePreference(Context ctx, String prefName, String key, boolean sync) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        edit.remove(key);
        if (sync) {
            edit.commit(); // true for synchronous, slow
        } else {
            edit.apply(); // For instant UI, fast but no guarantee of result!
        }
    }

    /**
     * Reads all records for a preference area.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @return Map<String, ?>
     */
    public static Map<String, ?> getAllUserPreferences(Context ctx, String prefName) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getAll();
    }

    /**
     * Get String value from preferences.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param defValue The default value to return if no preference assigned.
     * @return preference string or defValue if not set.
     */
    public static String getStringUserPreference(Context ctx, String prefName, String key, String defValue) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    /**
     * Store a String value in preferences. Can be null to get default 'null' on getPref.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     * @param sync     true=Synchronous, i e the returned value have been set! More sync is safer and slower!
     */
    public static void setStringUserPreference(Context ctx, String prefName, String key, String value, boolean sync) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        if (value == null) {
            // Set a null value
            edit.remove(key);
        } else {
            edit.putString(key, value);
        }
        if (sync) {
            edit.commit(); // true for synchronous, slow
        } else {
            edit.apply(); // For instant UI, fast but no guarantee of result!
        }
    }

    /**
     * Get booleans from preferences.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param defValue The default value to return if no preference assigned.
     * @return Boolean preference value.
     */
    public static boolean getBooleanUserPreference(Context ctx, String prefName, String key, boolean defValue) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    /**
     * Get Long from preferences.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param defValue The default value to return if no preference assigned.
     * @return Long preference value.
     */
    public static long getLongUserPreference(Context ctx, String prefName, String key, long defValue) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }

    /**
     * Store a boolean value in preferences.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     */
    public static void setBooleanUserPreference(Context ctx, String prefName, String key, boolean value) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        // There is no sync option here. It always uses apply().
        edit.apply(); // For instant UI, fast but no guarantee of result!
    }

    /**
     * Store a long value in preferences.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     */
    public static void setLongUserPreference(Context ctx, String prefName, String key, long value) {
        setLongUserPreference(ctx, prefName, key, value, false);
    }

    /**
     * Store a long value in preferences.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     * @param sync     true=Synchronous, i e the returned value have been set! More sync is safer and slower!
     */
    public static void setLongUserPreference(Context ctx, String prefName, String key, long value, boolean sync) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        if (sync) {
            edit.commit(); // true for synchronous, slow
        } else {
            edit.apply(); // For instant UI, fast but no guarantee of result!
        }
    }

    /**
     * Get integer values from preferences.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param defValue The default value to return if no preference assigned.
     * @return Integer preference value.
     */
    public static int getIntUserPreference(Context ctx, String prefName, String key, int defValue) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        try {
            // A key stored with another setter, such as setLongUserPreference, gives defValue
            // instead of an exception.
            return settings.getInt(key, defValue);
        }
        catch (ClassCastException cce) {
            // A stored value of another type can not be read as int
            return defValue;
        }
    }

    /**
     * Store an integer value in preferences.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     */
    public static void setIntUserPreference(Context ctx, String prefName, String key, int value) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        edit.apply(); // For instant UI, fast but no guarantee of result!
    }

    /**
     * Get float values from preferences.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param defValue The default value to return if no preference assigned.
     * @return Float preference value.
     */
    public static float getFloatUserPreference(Context ctx, String prefName, String key, float defValue) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getFloat(key, defValue);
    }

    /**
     * Store a float value in preferences.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     */
    public static void setFloatUserPreference(Context ctx, String prefName, String key, float value) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        edit.putFloat(key, value);
        edit.apply(); // For instant UI, fast but no guarantee of result!
    }

    // Can not store double. Need to make them longs.
    public static double getDoubleUserPreference(Context ctx, String prefName, String key, double defaultValue) {
        SharedPreferences settings = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // The default is turned into bits and back unchanged. The key shares the long type, so
        // getLongUserPreference on it returns the raw bits, for example 4607182418800017408 for
        // 1.0.
        long lval = settings.getLong(key, Double.doubleToRawLongBits(defaultValue));
        return Double.longBitsToDouble(lval);
    }

    /**
     * Store a double value in preferences.
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     */
    public static void setDoubleUserPreference(Context ctx, String prefName, String key, double value) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        // The full 64-bit pattern is stored, so there is no precision loss, as there would be with
        // putFloat.
        edit.putLong(key, Double.doubleToRawLongBits(value));
        edit.apply(); // For instant UI, fast but no guarantee of result!
    }

    /**
     * Store an array of integers which can be loaded by getIntArrUserPreference().
     *
     * @param ctx      Application context. Attention! On Android, don't use the context of an activity! Use getApplicationContext()
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @param value    The value to store.
     */
    public static void setIntArrUserPreference(Context ctx, String prefName, String key, ArrayList<Integer> value) {
        StringBuilder strId = new StringBuilder();
        // The list [1, 2, 3] is stored as "1,2,3". A null list throws NullPointerException. A null
        // element is written as "null", which later fails to parse.
        for (Integer id : value) {
            if (strId.length() > 0) {
                strId.append(",");
            }
            strId.append(id);
        }
        // An empty list stores "" rather than removing the key, so it reads back as an empty list,
        // not null.
        setStringUserPreference(ctx, prefName, key, strId.toString(), false);
    }

    /**
     * Get an int array object from preferences.
     * If data is corrupt or is of other type an exception is thrown.
     *
     * @param ctx      Application context.
     * @param prefName Name of preference area.
     * @param key      Name of key in preference area.
     * @return ArrayList<Integer> preference value or null.
     */
    public static ArrayList<Integer> getIntArrUserPreference(Context ctx, String prefName, String key)
            throws NumberFormatException {

        // Get the string
        String value = getStringUserPreference(ctx, prefName, key, null);
        if (value == null) {
            // null means the key was never stored or was removed.
            return null;
        }

        // Separate string to values
        ArrayList<Integer> integerArray = new ArrayList<>();

        // Scan the string for ids
        if (value.length() > 0) {
            // split drops trailing empty parts. An inner empty part, as in "1,,2", reaches
            // parseInt and throws NumberFormatException.
            String[] stIds = value.split(",");
            for (String stId : stIds) {
                integerArray.add(Integer.parseInt(stId));
            }
        }

        // Return the array
        return integerArray;
    }
}
