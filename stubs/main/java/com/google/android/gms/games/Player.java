// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
package com.google.android.gms.games;

public class Player {
    private final String displayName;

    public Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
