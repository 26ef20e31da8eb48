// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "plus.login";

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** The stand-in keeps no chosen account, so there is nothing to clear. */
        public static void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
