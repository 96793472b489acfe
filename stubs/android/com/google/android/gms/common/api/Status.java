// Stand-in for com.google.android.gms.common.api.Status (play-services-basement).
package com.google.android.gms.common.api;

/**
 * The outcome of a failed call: a code and a message.
 */
public final class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
