package com.brilano.analytics;

public final class R {
    private R() {
    }
}
