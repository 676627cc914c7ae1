// Stand-in for the AdMob SDK (an ad service, not rebuilt here): only the members the app calls; no ad ever loads or shows.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        /**
         * The ids are dropped, whereas the SDK treats those devices as test devices.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
