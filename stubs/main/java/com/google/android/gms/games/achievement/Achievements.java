// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
// Unlocks and increments are kept in memory per achievement id for the whole process.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements {

    public static class LoadAchievementsResult {
        private final AchievementBuffer achievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            this.achievements = achievements;
        }

        public Status getStatus() { return new Status(GamesStatusCodes.STATUS_OK); }
        public AchievementBuffer getAchievements() { return achievements; }
        public void release() {
        }
    }

    private static final Map<String, Achievement> STORE = new LinkedHashMap<String, Achievement>();

    /** Like the real API, every call needs a signed-in client. */
    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /**
     * forceReload is ignored, and only ids this process unlocked or incremented are listed, unlike
     * the real load, which lists all the game's achievements.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        checkConnected(client);
        synchronized (STORE) {
            AchievementBuffer buf = new AchievementBuffer(new ArrayList<Achievement>(STORE.values()));
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(buf));
        }
    }

    public void unlock(GoogleApiClient client, String id) {
        checkConnected(client);
        synchronized (STORE) {
            STORE.put(id, new Achievement(id, Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0));
        }
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        checkConnected(client);
        synchronized (STORE) {
            Achievement a = STORE.get(id);
            // Steps only add up; unlike the real increment, reaching a total never unlocks it
            // here.
            int steps = (a == null ? 0 : a.getCurrentSteps()) + numSteps;
            STORE.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, steps));
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        checkConnected(client);
        return new Intent("stand-in.playgames.SHOW_ACHIEVEMENTS");
    }
}
