// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** The stand-in answers at once, so await returns the result without waiting. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) { return result; }
}
