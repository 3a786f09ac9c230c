/*
 * Stand-in for strongSwan's VpnType: the VPN kinds with the features each needs.
 */
package org.strongswan.android.data;

import java.util.Arrays;
import java.util.List;

public enum VpnType {
    IKEV2_EAP(VpnTypeFeature.USER_PASS);

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final List<VpnTypeFeature> features;

    VpnType(VpnTypeFeature... features) {
        this.features = Arrays.asList(features);
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
