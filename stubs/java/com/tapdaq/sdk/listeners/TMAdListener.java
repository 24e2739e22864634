// Stand-in for the Tapdaq ad SDK's TMAdListener, which the registry does not serve: ad callbacks
// that do nothing unless overridden. The stand-in SDK never calls them.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.rewards.TDReward;

public class TMAdListener {

    public void didLoad() {
    }

    public void didRefresh() {
    }

    public void willDisplay() {
    }

    public void didDisplay() {
    }

    public void didClick() {
    }

    public void didClose() {
    }

    public void didFailToLoad(TMAdError error) {
    }

    public void didRewardFail(TMAdError error) {
    }

    public void onUserDeclined() {
    }

    public void didVerify(TDReward reward) {
    }

    public void didComplete() {
    }

    public void didEngagement() {
    }
}
