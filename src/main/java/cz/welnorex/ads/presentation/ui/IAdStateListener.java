/*
 * Callbacks for an ad's outcome: a general load failure, an AdMob failure code, or display with
 * the provider used.
 */
package cz.welnorex.ads.presentation.ui;

public interface IAdStateListener {

    void onAdLoadFailed();

    void onAdMobFailed(int adMobCode);

    void onAdShown(int adProviderUsed);
}
