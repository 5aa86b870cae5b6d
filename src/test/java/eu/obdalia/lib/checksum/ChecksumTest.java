/*
 * Pins the digests of two hash builders: HashCodeBuilder gives upper-case hex over the raw bytes
 * of its values, and PhpMD5 gives lower-case hex over texts that each start with a comma.
 */
package eu.obdalia.lib.checksum;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumTest {

    @Test
    public void hashCodeBuilderGivesTheUpperCaseMd5OfTheValuesBytes() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72",
                new HashCodeBuilder().addString("ab").addString(null).addString("c").getHashString());
        // Big-endian int, long and double bytes, one after another
        assertEquals("0401CB683C4BB41EFDDF7E4D0F85320A",
                new HashCodeBuilder().addInt(1).addLong(2).addDouble(1.0).getHashString());
    }

    @Test
    public void phpMd5HashesCommaPrefixedTextsSkippingNullsAndKeepsLeadingZeros() {
        // The null string and the null Integer are skipped, so they leave the digest as it would
        // be without them.
        assertEquals("962cbecc2fc9a5cd3c532686dbac0453", new PhpMD5().addInt(1).addIntArr(new int[]{2, 3})
                .addString("a").addString(null).addLong(4L).addInt(null).addDouble(1.0).getHashString());
        // The MD5 of ",2" starts with a zero digit
        assertEquals("0be943e02f69a45d683e2d53bf30f5e6", new PhpMD5().addInt(2).getHashString());
    }
}
