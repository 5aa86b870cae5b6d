/*
 * Shows a dialog that sells a one-time purchase tied to a calendar year and reports the user's
 * supporter status. onCreateView binds the views and registers four billing observers. Each
 * observer reruns updateSupporter, so a change in purchases or product details refreshes the whole
 * screen. updateSupporter picks the year to sell and stores it in yearToBuy. buyYear later appends
 * that year to the product prefix to start the purchase, so it uses whatever year the last refresh
 * chose.
 */
package eu.obdalia.merge.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;

import eu.obdalia.merge.MainActivity;
import eu.obdalia.merge.MainViewModel;
import eu.obdalia.merge.MergeApplication;
import eu.obdalia.merge.MergeBilling;
import eu.obdalia.merge.R;

import java.util.Calendar;
import java.util.Date;

public class SupporterDialog extends FullWidthDialog {

    TextView thanksText;
    Button yearButton;

    TextView yearText;
    ImageView yearImage;

    private MainViewModel mViewModel;

    /**
     * Year appended to the product id. It stays 0 until updateSupporter runs, then holds either
     * the current year or the year in which active support ends.
     */
    int yearToBuy = 0;

    public static SupporterDialog newInstance() {
        return new SupporterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.fragment_supporter, container, false);

        thanksText = view.findViewById(R.id.supThanks);

        yearImage = view.findViewById(R.id.supYearImg);
        yearButton = view.findViewById(R.id.supYearButton);
        yearText = view.findViewById(R.id.supYearText);
        yearButton.setOnClickListener(v -> buyYear());

        view.findViewById(R.id.supClose).setOnClickListener(v -> {
            ((MainActivity)requireActivity()).playClickSound();
            dismiss();
        });

        MergeApplication app = (MergeApplication) getActivity().getApplication();
        final MergeBilling billing = app.getBilling();
        // In-app and subscription sources, for both purchases and product details, all trigger the
        // same full refresh. They are bound to the view lifecycle, so they stop delivering once
        // the view is destroyed.
        billing.getInAppPurchases().observe(getViewLifecycleOwner(),
                purchases -> updateSupporter());
        billing.getSubsPurchases().observe(getViewLifecycleOwner(),
                purchases -> updateSupporter());
        billing.getInAppProductDetailsList().observe(getViewLifecycleOwner(),
                productDetails -> updateSupporter());
        billing.getSubsProductDetailsList().observe(getViewLifecycleOwner(),
                productDetails -> updateSupporter());

        return view;
    }

    void buyYear() {
        MergeApplication app = (MergeApplication) getActivity().getApplication();
        // Product id is the prefix plus yearToBuy, so it must match the id that updateSupporter
        // looked up to enable the button.
        app.getBilling().launchInAppBillingFlow(getActivity(),
                MergeBilling.SUPPORTER_YEAR_PREFIX + yearToBuy);
    }

    void updateSupporter() {
        MergeApplication app = (MergeApplication) getActivity().getApplication();
        MergeBilling billing = app.getBilling();

        Calendar cal = Calendar.getInstance();
        // By default the offer is the current year's product, which is kept when there is no
        // support or it has expired.
        yearToBuy = cal.get(Calendar.YEAR);

        int buttonText = R.string.supporterYear;
        int buttonCostStr = R.string.supporterYearCost;
        int image = R.drawable.year;

        long supporterUntil = billing.getSupporterUntil();
        // Active support moves the offer to the year the support ends. For example, support
        // running into next year offers next year's product, with the extend texts and image.
        if (supporterUntil > System.currentTimeMillis()) {
            thanksText.setText(getString(R.string.supporterUntil, new Date(supporterUntil)));
            thanksText.setVisibility(View.VISIBLE);

            cal = Calendar.getInstance();
            cal.setTimeInMillis(supporterUntil);
            yearToBuy = cal.get(Calendar.YEAR);

            buttonText = R.string.supporterYearExtend;
            buttonCostStr = R.string.supporterYearExtendCost;
            image = R.drawable.yearplus;
        } else if (supporterUntil > 0) {
            thanksText.setText(getString(R.string.supporterExpired, new Date(supporterUntil)));
            thanksText.setVisibility(View.VISIBLE);
        } else {
            // A value of zero or less means there is no support record, so the thanks line is
            // removed from the layout.
            thanksText.setVisibility(View.GONE);
        }
        yearImage.setImageResource(image);

        // Looks up the year chosen above. Without details the button is disabled and the price
        // line shows the loading text.
        ProductDetails productDetails = billing.getProductDetails(
                MergeBilling.SUPPORTER_YEAR_PREFIX + yearToBuy);
        yearButton.setEnabled(productDetails != null);
        yearButton.setText(buttonText);
        if (productDetails != null) {
            yearText.setText(getString(buttonCostStr,
                    productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice())
                    + " " + getString(R.string.supporterOneTimeBuy));
        } else {
            yearText.setText(getString(R.string.loading));
        }
    }
}
