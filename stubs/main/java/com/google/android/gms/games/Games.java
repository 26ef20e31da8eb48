// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    public static final class Players {
        private Players() {
        }

        /** The player named by the system property "playgames.player"; null while signed out. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            if (!client.isConnected())
                return null;
            return new Player(System.getProperty("playgames.player"));
        }
    }
}
