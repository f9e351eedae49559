package com.talvavia.network;

public final class R {
    private R() {
    }
}
