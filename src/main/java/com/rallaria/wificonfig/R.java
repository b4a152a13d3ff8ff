package com.rallaria.wificonfig;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131820820;

        private string() {
        }
    }

    public static final class raw {
        public static final int mix_audio = 2131755013;

        private raw() {
        }
    }
}
