// Stand-in for the AT Internet analytics SDK: one default tracker, no network.
package com.atinternet.tracker;

public final class ATInternet {
    private static final ATInternet instance = new ATInternet();
    private final Tracker tracker = new Tracker();

    public static ATInternet getInstance() {
        return instance;
    }

    public Tracker getDefaultTracker() {
        return tracker;
    }
}
