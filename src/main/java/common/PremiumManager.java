package common;

import net.melvovia.sdk.MelvoviaSDK;

/**
 * Premium is the remove-ads purchase, as the SDK's billing knows it.
 */
public class PremiumManager {

    private static final PremiumManager instance = new PremiumManager();

    public static PremiumManager getInstance() {
        return instance;
    }

    public boolean isPremium() {
        return MelvoviaSDK.get().listener.hasRemoveAdsPurchase();
    }
}
