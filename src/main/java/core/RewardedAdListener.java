/*
 * Callback that gets a rewarded ad's reward as currency and amount.
 */
package core;

public interface RewardedAdListener {
    void onReward(String currency, float amount);
}
