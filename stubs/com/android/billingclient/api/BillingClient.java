// Stand-in for Google Play Billing's BillingClient, which can't be had here. It answers unpaid:
// its catalogue and owned purchases start empty, and only a test's own call to addProduct or
// markBought fills them; every query answers from those two lists.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();

    /** For tests only: offers a product at the given price. */
    public static void addProduct(String productId, String formattedPrice) {
        catalogue.add(new ProductDetails(productId, formattedPrice));
    }

    /** For tests only: records the product as bought. */
    public static void markBought(String productId) {
        owned.add(new Purchase(productId, productId + ":" + owned.size()));
    }

    /** For tests only: empties the catalogue and the purchases. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the real builder uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No listener check here, unlike the real build, which throws when no listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports OK at once, unlike the real client, which calls back only after its service
     * connects.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalogue) {
            if (params.productIds.contains(details.getProductId())) found.add(details);
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** Answers the PurchasesUpdatedListener: the owned purchases when the product is bought, else USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            for (Purchase purchase : owned) {
                if (purchase.productId.equals(item.productDetails.getProductId())) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
                    return new BillingResult(BillingResponseCode.OK);
                }
            }
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The params are ignored: every owned purchase comes back whatever the product type, unlike
     * the real query.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }
}
