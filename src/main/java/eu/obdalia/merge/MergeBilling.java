/*
 * Supplies the supporter products to the Billing base class and decides supporter status from
 * purchases. The yearly one-time products are named by a prefix plus a year and are generated when
 * the class loads, from FIRST_YEAR through the current year plus 21, next to one subscription.
 * isSupporter accepts the subscription, the current year's product, or an end time from
 * getSupporterUntil that is still in the future.
 */
package eu.obdalia.merge;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import eu.obdalia.lib.billing.Billing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MergeBilling extends Billing {

    static final int FIRST_YEAR = 2024;
    public static final String SUPPORTER_YEAR_PREFIX = "supporter_";
    public static final String SUB_SUPPORTER = "sub_year";
    public static final String SUB_SUPPORTER_PREPAID = "sub-year-base";
    public static final String SUB_SUPPORTER_CONT = "sub-year-cont";
    static final ArrayList<String> inAppSkus = new ArrayList<>();

    static {
        // Both bounds are inclusive, so when the current year equals FIRST_YEAR this adds 22
        // names; the range is fixed at class load.
        int year = FIRST_YEAR; // First year of supporter purchases
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        while (year <= thisYear + 21) {
            inAppSkus.add(SUPPORTER_YEAR_PREFIX + year);
            year++;
        }
    }

    static final List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();

    // Add all in app bought entitlements, ready for query
    static final List<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
    static {
        subsProducts.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SUB_SUPPORTER)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());

        int year = FIRST_YEAR; // First year of supporter purchases
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        while (year <= thisYear + 21) {
            inAppProducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SUPPORTER_YEAR_PREFIX + year)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            year++;
        }
    }


    public MergeBilling(Context context) {
        super(context, false);
    }

    @Override
    protected void handleAcknowledgedPurchase(Purchase purchase) {
    }

    @Override
    protected List<QueryProductDetailsParams.Product> getInAppProductListToFetch() {
        return inAppProducts;
    }

    @Override
    protected List<QueryProductDetailsParams.Product> getSubsProductListToFetch() {
        return subsProducts;
    }

    public boolean isSupporter() {
        if(hasBought(SUB_SUPPORTER)) {
            return true;
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String sku = SUPPORTER_YEAR_PREFIX + year;
        return hasBought(sku)
            || getSupporterUntil() > System.currentTimeMillis();
    }

    public long getSupporterUntil() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Loop backwards
        int offset = 0;
        long maxT = 0; // Keep count of the latest
        // The backward walk starts at the current year's product and stops at the first year
        // without a purchase.
        Purchase purchase = getPurchase(SUPPORTER_YEAR_PREFIX + (year));
        while(purchase != null) {
            // Calculate what the first day would have been
            long guess = purchase.getPurchaseTime() - 1000l * 60 * 60 * 24 * 365 * offset;
            if(guess > maxT) maxT = guess; // Update if this was the last
            --offset;

            purchase = getPurchase(SUPPORTER_YEAR_PREFIX + (year + offset));
        }

        // Loop forwards
        offset = 1;
        // The forward walk counts only consecutive later years; the first gap stops it.
        purchase = getPurchase(SUPPORTER_YEAR_PREFIX + (year + offset));
        while(purchase != null) {
            // Always add a year
            maxT += 1000l * 60 * 60 * 24 * 365;
            ++offset;

            purchase = getPurchase(SUPPORTER_YEAR_PREFIX + (year + offset));
        }
        // With the current year bought at T0 and the previous year at T1, maxT is the larger of T0
        // and T1 plus 365 days; if next year is also bought, the result is that value plus two
        // 365-day spans.
        if(maxT > 0) {
            // Add another year
            maxT += 1000l * 60 * 60 * 24 * 365;
        }
        return maxT;
    }
}
