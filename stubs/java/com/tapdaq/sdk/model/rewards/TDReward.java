// Stand-in for the Tapdaq ad SDK's TDReward, which the registry does not serve: the reward
// passed to TMAdListener.didVerify.
package com.tapdaq.sdk.model.rewards;

import org.json.JSONObject;

public class TDReward {

    private final String name;
    private final int value;
    private final boolean valid;
    private final JSONObject customJson;

    /**
     * A null customJson is replaced by an empty JSONObject.
     */
    public TDReward(String name, int value, boolean valid, JSONObject customJson) {
        this.name = name;
        this.value = value;
        this.valid = valid;
        this.customJson = customJson != null ? customJson : new JSONObject();
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public boolean isValid() {
        return valid;
    }

    public JSONObject getCustom_json() {
        return customJson;
    }
}
