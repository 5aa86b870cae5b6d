/*
 * Writes purchase records into the preference cache that MergeBilling reads and checks how long a
 * supporter stays one. Each yearly purchase adds a year of 365 days to a run of consecutive years.
 * A cache whose checksum no longer matches counts as no purchase at all.
 */
package eu.obdalia.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MergeBillingTest {
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Y is 365 days in milliseconds, 31,536,000,000; T is the purchase time used throughout.
     */
    static final long T = System.currentTimeMillis(), Y = 365L * 24 * 3600 * 1000;

    static String json(int year, long time) {
        // The product id carries the year, as supporter_ followed by the year.
        return "{\"orderId\":\"x\",\"packageName\":\"eu.obdalia.merge\",\"productId\":\"supporter_" + year
                + "\",\"purchaseTime\":" + time + ",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}";
    }

    /** Writes the purchases to the program's purchase cache, with its checksum. */
    static SharedPreferences.Editor cache(String... jsons) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("purchase_cache", 0).edit().putInt("ia_count", jsons.length);
        CRC32 crc = new CRC32();
        for (int i = 0; i < jsons.length; i++) {
            e.putString("ia_j" + i, jsons[i]).putString("ia_s" + i, "sig");
            // The checksum covers each JSON and then its signature, in index order, and the cache
            // is checked against this value.
            crc.update(jsons[i].getBytes());
            crc.update("sig".getBytes());
        }
        e.putLong("ia_cs", crc.getValue()).commit();
        // The editor is returned so a test can change an entry after the checksum was written and
        // commit again.
        return e;
    }

    static long until(String... jsons) {
        cache(jsons);
        return new MergeBilling(RuntimeEnvironment.getApplication()).getSupporterUntil();
    }

    @Test
    public void supporterUntilCountsConsecutiveYears() {
        assertEquals(T + Y, until(json(YEAR, T)));
        assertEquals(T + 2 * Y, until(json(YEAR, T), json(YEAR + 1, T)));
        // Bought last year later in the year than this year's purchase: last year's run decides
        assertEquals(T + 2 * Y, until(json(YEAR - 1, T), json(YEAR, T - 1000)));
        // A gap before this year breaks the run
        assertEquals(T + Y, until(json(YEAR - 2, T), json(YEAR, T)));
    }

    @Test
    public void alteredCacheIsRefused() {
        // Last year's purchase turned into this year's after the checksum was written
        cache(json(YEAR - 1, T)).putString("ia_j0", json(YEAR, T)).commit();
        MergeBilling billing = new MergeBilling(RuntimeEnvironment.getApplication());
        assertFalse(billing.isSupporter());
        assertEquals(0, billing.getSupporterUntil());
    }
}
