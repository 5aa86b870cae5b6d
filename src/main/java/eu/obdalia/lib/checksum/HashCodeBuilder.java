/*
 * Feeds strings and primitive values into one MD5 digest and returns it as uppercase hex, so
 * objects fed the same values in the same order get the same string. Each typed add method turns
 * its value into bytes and passes them to add(byte[]). getHashString finishes the digest, which
 * resets it for the next round.
 */
package eu.obdalia.lib.checksum;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds a 'hash code' to compare similarity of different class instances
 */

public class HashCodeBuilder {

    private MessageDigest md;

    public HashCodeBuilder() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Fatal: Missing needed MessageDigest stuff.", e);
        }
    }

    public void add(byte[] x) {
        md.update(x);
    }

    public HashCodeBuilder addString(String x) {
        if (x != null) {
            // Null adds nothing, and values are joined with no separator, so "ab" then "c" hashes
            // the same as "a" then "bc".
            add(x.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    public HashCodeBuilder addInt(int x) {
        ByteBuffer b = ByteBuffer.allocate(Integer.BYTES);
        // ByteBuffer writes big-endian by default, so 1 becomes bytes 00 00 00 01.
        add(b.putInt(x).array());
        return this;
    }

    public HashCodeBuilder addLong(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        add(buffer.putLong(x).array());
        return this;
    }

    public HashCodeBuilder addDouble(double x) {
        ByteBuffer buffer = ByteBuffer.allocate(Double.BYTES);
        add(buffer.putDouble(x).array());
        return this;
    }

    public String getHashString() {
        // digest() also resets md, so a second call covers only values added after the first.
        byte[] digest = md.digest();
        StringBuffer sb = new StringBuffer();
        for (byte b : digest) {
            // Each of the 16 bytes becomes two uppercase hex digits, giving 32 characters; byte -1
            // formats as "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
