package core;

/**
 * What the SDK monetizes through: its ads and its in-app billing.
 */
public class Monetization {

    public AdsProvider adsProvider;
    public BillingManager billing;
}
