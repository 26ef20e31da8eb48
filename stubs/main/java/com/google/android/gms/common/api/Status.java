// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
