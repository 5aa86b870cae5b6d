package eu.obdalia.lib.checksum;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** This class is for making md5 strings of data the same way that PHP in the web server would do. */

public class PhpMD5 {
    /**
     * This is appended on every add whether or not debug is on.
     */
    StringBuilder debugText = new StringBuilder(); // The hashed values as text, for debug logging
    boolean debug = false;

    MessageDigest md;

    public PhpMD5() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Fatal: Missing needed MessageDigest stuff.", e);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Option to skip strings with default null value
     */
    public PhpMD5 addString(String str) {
        if (str == null) {
            return this;
        }
        // Every value, the first included, gets a leading comma, so the ints 1 and 2 hash as
        // ",1,2". A null is skipped and leaves no empty field, so the server string must skip it
        // too.
        md.update(",".getBytes());
        // getBytes() without a charset uses the platform default encoding.
        md.update(str.getBytes());
        debugText.append(",").append(str);
        return this;
    }

    /**
     * Option to skip longs with default null value
     */
    public PhpMD5 addLong(Long value) {
        if (value == null) {
            return this;
        }
        md.update(",".getBytes());
        md.update(value.toString().getBytes());
        debugText.append(",").append(value);
        return this;
    }

    /**
     * Option to skip Integers with default null value
     */
    public PhpMD5 addInt(Integer value) {
        if (value == null) {
            return this;
        }
        md.update(",".getBytes());
        md.update(value.toString().getBytes());
        debugText.append(",").append(value);
        return this;
    }

    /**
     * Option to skip Integers with default null value
     */
    public PhpMD5 addIntArr(int[] values) {
        if (values != null) {
            for (int v : values) {
                // Each element becomes its own comma-prefixed field. A null or empty array adds
                // nothing.
                addInt(v);
            }
        }
        return this;
    }

    /**
     * Option to skip Double with default null value
     */
    public PhpMD5 addDouble(Double value) {
        if (value == null) {
            return this;
        }
        md.update(",".getBytes());
        // Double.toString gives "1.0" for 1 and "1.0E7" for 10000000, and the server text must
        // match that form.
        md.update(value.toString().getBytes());
        debugText.append(",").append(value);
        return this;
    }

    public String getHashString() {
        // When troubleshooting to make the server code the same, log string here
        if (debug) {
            Log.d("MD5", debugText.toString());
        }

        // Signum 1 reads the digest as unsigned. toString(16) gives lowercase hex and drops
        // leading zeros, so the loop pads back to 32 digits (16 bytes times 2).
        String hashString = new BigInteger(1, md.digest()).toString(16); // Message digest is in the byte array returned by digest()
        // Need 32 hex positions
        while (hashString.length() < 32) {
            // Need to fill
            hashString = "0" + hashString;
        }
        return hashString;
    }
}
