package com.tencent.bugly.nativecrashreport;

public final class R {
    /**
     * Private constructor to prevent instantiation.
     */
    private R() {}

    public static final class string {
        public static int app_name=0x7f12001f;

        /**
         * Private constructor to prevent instantiation.
         */
        private string() {
        }
    }
}
