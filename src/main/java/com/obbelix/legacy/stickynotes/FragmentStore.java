/*
 * Shows a dialog for the app's one in-app product: the trial or license status, a six-page promo
 * pager, and purchase and restore buttons backed by Play Billing. onCreateView binds the views.
 * onActivityCreated then sets context and prefs and, if the app is still locked, calls
 * connectBilling. A successful connection runs querySkuDetails, which fills skuDetails and enables
 * the buttons with the price. A purchase click goes through launchPurchase and ends in the
 * client's purchases listener, and a restore click runs restorePurchases; both reach grantLicense,
 * which unlocks prefs, broadcasts locally and dismisses. billingReady, skuDetails and the button
 * states are shared across these callbacks, and callbacks change the UI through helpers that post
 * to the main looper.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.notes2.TrialHelper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentStore extends DialogFragment {
    private Button purchaseButton, restoreButton ;
    private TextView statusText;
    private BillingClient billingClient;
    private SharedPreferences prefs;
    Context context;
    /**
     * Product details keyed by product id; querySkuDetails fills it, and launchPurchase only
     * starts a flow when it is non-empty.
     */
    private final Map<String, ProductDetails> skuDetails = new HashMap<>();
    private ProgressBar progressBar;
    private ImageView dotZero, dotOne, dotTwo, dotThree, dotFour, dotFive;
    ViewPager pager;
    /**
     * Becomes true when setup finishes with code 0 and false on disconnect; both click handlers
     * ignore clicks while it is false.
     */
    private boolean billingReady = false;

    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    /**
     * Builds the client with the purchase-update listener, then starts the connection; the product
     * query only runs once setup reports code 0. It must run after onActivityCreated sets context,
     * since the builder and later toasts use it.
     */
    private void connectBilling() {

        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, list) -> {
                    // Code 0 is OK: the license is granted only if at least one purchase is in the
                    // purchased state, and pending or other states are skipped and grant nothing.
                    if (billingResult.getResponseCode() == 0) {
                        boolean purchased = false;
                        if (list != null) {
                            for (Purchase purchase: list){
                                // 1 is the purchased state
                                if (purchase.getPurchaseState() != 1) {
                                    continue;
                                }
                                purchased = true;
                                // Each purchased but unacknowledged purchase is acknowledged here,
                                // since Play Billing refunds purchases left unacknowledged;
                                // purchases already acknowledged are not sent again.
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                                }
                            }
                        }
                        if (purchased) {
                            grantLicense();
                        }
                    } else if (billingResult.getResponseCode() == 7) {
                        // already purchased
                        grantLicense();
                    } else if (billingResult.getResponseCode() != 1) {
                        // 1 means the user canceled
                        showToast("Billing error " + billingResult.getResponseCode());
                    }
                    // Every outcome, including cancel and error, re-enables both buttons; the
                    // empty text keeps the current label, such as the price.
                    setButtonState(purchaseButton, true, "");
                    setButtonState(restoreButton, true, "");

                })
                .enablePendingPurchases()
                .build();

        // Start the setup
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On success the product query starts at once; on failure the buttons stay
                // disabled, as onActivityCreated left them, and only the spinner is hidden.
                if (billingResult.getResponseCode() == 0) {
                    // ready to make queries
                    logMessage("billing Client is ready to be used");
                    billingReady = true;
                    querySkuDetails();
                } else {
                    // tell the user
                    showToast("Billing error " + billingResult.getResponseCode());
                    hideProgress(progressBar);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag turns later purchase and restore clicks into no-ops; nothing
                // here reconnects.
                billingReady = false;
                logMessage("onBillingServiceDisconnected");
                hideProgress(progressBar);
            }
        });
    }

    /**
     * Posts to the main looper so billing callbacks can call it whatever thread they run on.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            }
        });
    }



    /**
     * Called from the click after onPurchaseClick disabled both buttons; the result arrives in the
     * listener set in connectBilling, not here.
     */
    private void launchPurchase() {
        logMessage("start purchase");

        // query details
        if (skuDetails.size() > 0) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails.get("com.obbelix.legacy.stickynotes.iap"))
                                    .build()
                    );

            // Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList).build();
            // The context is the host activity from getActivity, which the billing flow needs in
            // order to show its screen.
            billingClient.launchBillingFlow((Activity) context, billingFlowParams);
        } else {
            // With no details loaded, the buttons are re-enabled directly, because this path runs
            // on the main thread from the click.
            logMessage("sku was not loaded");
            Toast.makeText(context, "Product was not loaded", Toast.LENGTH_SHORT).show();
            purchaseButton.setEnabled(true);
            restoreButton.setEnabled(true);
        }
    }

    /**
     * Posts the enabled state and, unless purchaseText is empty, a new label; callers pass an
     * empty string to change only the enabled state.
     */
    private void setButtonState(Button button, boolean issEnabled, String purchaseText){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(issEnabled);
                if (!purchaseText.isEmpty()) {
                    button.setText(purchaseText);
                }
            }
        });
    }

    private void hideProgress(ProgressBar progressBar) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.INVISIBLE);

            }
        });
    }

    /**
     * Asks for details of the single in-app product. On code 0 each result is stored by product
     * id, and the purchase button shows the formatted one-time price; with one product, priceText
     * is that product's price. On error the buttons stay disabled. The spinner is hidden in both
     * cases.
     */
    private void querySkuDetails() {
        logMessage("quesrySkuDetails");


        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        ArrayList<QueryProductDetailsParams.Product> productModelArrayList = new ArrayList<>();
        productModelArrayList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.obbelix.legacy.stickynotes.iap").setProductType("inapp").build());
        paramsBuilder.setProductList(productModelArrayList);
        billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult _billingResult, List<ProductDetails> list) {
                if (_billingResult.getResponseCode() == 0) {
                    logMessage("sku details queried. " + list.size());

                    String priceText = "";
                    for (ProductDetails skuDetails1 : list) {
                        skuDetails.put(skuDetails1.getProductId(), skuDetails1);
                        priceText = skuDetails1.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        logMessage("price: " + priceText);
                    }
                    setButtonState(purchaseButton, true, priceText);
                    setButtonState(restoreButton, true, "");
                } else {
                    showToast("Billing error " + _billingResult.getResponseCode());
                }
                hideProgress(progressBar);
            }
        });
    }

    /**
     * Repeated calls are harmless: if prefs already show the app unlocked, it only dismisses, so a
     * second success from the listener or a restore sends no second toast or broadcast. Otherwise
     * it unlocks first, then sends the local "action_purchase_made" broadcast to in-process
     * receivers, then dismisses.
     */
    private void grantLicense() {

        if (TrialHelper.isUnlocked(prefs)) {

            dismiss();
            return;
        }

        TrialHelper.unlock(prefs);
        final Intent purchaseIntent = new Intent("action_purchase_made");
        showToast("Lifetime license active");
        LocalBroadcastManager.getInstance(context).sendBroadcast(purchaseIntent);
        dismiss();
    }

    public static void logMessage(String s) {
        ActivityLauncher.logMessage(s);
    }

    /**
     * Runs after onCreateView, so all view fields are bound; context and prefs are set first
     * because connectBilling and grantLicense use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        prefs = context.getSharedPreferences("activity_pref", Context.MODE_PRIVATE);

        // An unlocked app shows the purchased state with no billing connection and no click
        // listeners, and the lines below leave its buttons disabled for good.
        if (TrialHelper.isUnlocked(prefs)) {
            progressBar.setVisibility(View.INVISIBLE);
            purchaseButton.setText("Purchased");
            statusText.setText("Lifetime license active");
        } else {
            // For example, 3 days left shows "3 days trial left"; 0 or less shows the expired
            // text.
            int daysLeft = TrialHelper.getTrialDaysLeft(prefs);
            if (daysLeft > 0)
                statusText.setText(daysLeft + " days trial left");
            else
                statusText.setText("Trial has expired");

            progressBar.setVisibility(View.VISIBLE);
            connectBilling();
            purchaseButton.setOnClickListener(this::onPurchaseClick);
            restoreButton.setOnClickListener(this::onRestoreClick);
        }

        // Both buttons start disabled in either branch; only the billing callbacks or the
        // no-details path in launchPurchase enable them later.
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);

        // The adapter has six pages, which match the six dots updated below.
        pager.setAdapter(new PromoPagerAdapter(context));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The selected page's dot turns black and the other five gray; any position
                // outside 0 to 5 falls back to marking the first dot.
                switch (i) {
                    case 0:
                        dotZero.setImageResource(R.drawable.circle_black);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        break;
                    case 1:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_black);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        break;
                    case 2:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_black);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        break;
                    case 3:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_black);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        break;
                    case 4:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_black);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        break;
                    case 5:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_black);
                        break;
                    default:
                        dotZero.setImageResource(R.drawable.circle_black);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pager.setCurrentItem(0);
    }

    /**
     * Only inflates and binds views; listeners and state are set in onActivityCreated once the
     * activity exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_store, container, false);
        dotZero = view.findViewById(R.id.ivZero);
        dotOne = view.findViewById(R.id.ivOne);
        dotTwo = view.findViewById(R.id.ivTwo);
        dotThree = view.findViewById(R.id.ivThree);
        dotFour = view.findViewById(R.id.ivFour);
        dotFive = view.findViewById(R.id.ivFive);
        statusText = view.findViewById(R.id.tvStatus);
        purchaseButton = view.findViewById(R.id.btnPurchase);
        restoreButton = view.findViewById(R.id.btnRestore);

        progressBar = view.findViewById(R.id.progressBar);
        pager = view.findViewById(R.id.viewPager);

        return view;
    }

    /**
     * Clicks before billing connects, or after it disconnects, are ignored. Both buttons are
     * disabled to block a second flow until the purchases listener or launchPurchase re-enables
     * them.
     */
    public void onPurchaseClick(View v) {
        if (!billingReady) {
            return;
        }

        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);

        launchPurchase();
    }

    /**
     * Uses the same guard and button disabling as onPurchaseClick before the restore query.
     */
    public void onRestoreClick(View v) {
        if (!billingReady) return;
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);

        restorePurchases();
    }



    /**
     * Shows the spinner and queries owned in-app purchases. The first purchase in the purchased
     * state grants the license and ends the loop; an empty list shows "Nothing found", re-enables
     * the buttons and hides the spinner.
     */
    protected void restorePurchases() {
        logMessage("restore");
        progressBar.setVisibility(View.VISIBLE);
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult1, List<Purchase> list) {
                if (!list.isEmpty()) {
                    for (Purchase purchase: list) {
                        // 1 is the purchased state
                        if (purchase.getPurchaseState() == 1) {
                            ActivityLauncher.logMessage("sending unlock form restore");
                            grantLicense();
                            break;
                        }
                    }
                } else {
                    showToast("Nothing found");
                    setButtonState(purchaseButton, true, "");
                    setButtonState(restoreButton, true, "");
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Pager with one page per title. titles and images are parallel arrays indexed by position and
     * must stay the same length, because getCount uses titles alone.
     */
    public static class PromoPagerAdapter extends PagerAdapter {
        private final String[] titles = {
                "Customize your items with additional styles",
                "Type your notes or draw by hand",
                "Schedule notifications to remind you about important tasks",
                "Edit folders look and feel",
                "Arrange your items in an automated order for a convenient navigation",
                "Apply custom fonts for Western Latin and Cyrillic languages"
        };

        private final int[] images = {
                R.drawable.promo_themes,
                R.drawable.promo_pen,
                R.drawable.promo_bell,
                R.drawable.promo_folder,
                R.drawable.promo_sort,
                R.drawable.promo_fonts
        };

        private final Context context;

        public PromoPagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Inflates a page, fills it from both arrays at position, adds it to the container and
         * returns the page view itself as its key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.recyclerview_item_store_page, container, false);

            ImageView imageView = layout.findViewById(R.id.ivPic);
            TextView textView = layout.findViewById(R.id.tvTitle);
            imageView.setImageResource(images[position]);
            textView.setText(titles[position]);

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * Identity works because instantiateItem returns the added view as the key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
