package com.belbevel.android.payment.event;

/**
 * Whether the device is online; a payment screen posts it when it finds no network.
 */
public class InternetStatusEvent {
    private final boolean online;

    public InternetStatusEvent(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
