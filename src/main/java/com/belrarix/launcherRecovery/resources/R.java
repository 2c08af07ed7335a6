package com.belrarix.launcherRecovery.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int device_filter = 2130968576;

        private xml() {
        }
    }
}
