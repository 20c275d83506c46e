// Stand-in for the ad service's settings (the ad SDK is not rebuilt here): the placements a banner
// can be shown in.
package com.mivorio.dev638528.app722231;

public final class AdSettings {

    private AdSettings() {
    }

    /** Where on a screen a banner goes. */
    public enum Placement {
        CONTENT
    }
}
