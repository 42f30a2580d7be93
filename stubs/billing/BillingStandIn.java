/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It sells nothing: every
 * purchase answers unpaid (null). Only a test's own call to setPurchase makes it answer with a
 * purchase.
 */
package billing;

import android.app.Activity;

public final class BillingStandIn {

    /**
     * A completed purchase: the store's purchase data and its signature.
     */
    public static final class Purchase {
        public final String info;
        public final String signature;

        public Purchase(String info, String signature) {
            this.info = info;
            this.signature = signature;
        }
    }

    private static Purchase purchase;

    private BillingStandIn() {
    }

    /**
     * For tests only: the purchase the next purchase() call answers with.
     */
    public static void setPurchase(Purchase testPurchase) {
        purchase = testPurchase;
    }

    /**
     * Buys the subscription; null when nothing was bought.
     */
    public static Purchase purchase(Activity activity) {
        return purchase;
    }
}
