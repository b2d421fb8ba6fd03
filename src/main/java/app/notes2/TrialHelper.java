/*
 * Tracks a seven-day trial and an unlock flag, both kept in the given SharedPreferences under
 * fixed keys. The first call to getTrialDaysLeft stamps the start time, and isTrialActive goes
 * through it, so checking the trial also starts it.
 */
package app.notes2;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class TrialHelper {

    /**
     * True only when the string stored under the fixed key equals the fixed unlock value; an
     * absent key yields a different default, so it reads as locked.
     */
    public static boolean isUnlocked(SharedPreferences prefs) {
        return prefs.getString("jdkshds67ftsifb7f", "iepunl50qjqrq7mff").equals("tednbyei18dgy63rzlml");
    }

    public static int getTrialDaysLeft(SharedPreferences prefs) {
        // Example: 2.5 days after the stored start, DAYS.convert truncates to 2, giving 5 days
        // left; from day 7 on the result is 0.
        long id = prefs.getLong("7fdrhfd8erwhes8", -1);
        if (id == -1) {
            prefs.edit().putLong("7fdrhfd8erwhes8", System.currentTimeMillis()).apply();
            return 7;
        }
        long span = System.currentTimeMillis() - id;
        long result = TimeUnit.DAYS.convert(span, TimeUnit.MILLISECONDS);
        if (result > 7) return 0;
        return 7 - (int) result;
    }

    public static void unlock(SharedPreferences prefs) {
        // Returns early when already unlocked, so no write is queued; apply() saves
        // asynchronously.
        if (prefs.getString("jdkshds67ftsifb7f", "iepunl50qjqrq7mff").equals("tednbyei18dgy63rzlml"))
            return;
        prefs.edit().putString("jdkshds67ftsifb7f", "tednbyei18dgy63rzlml").apply();
    }

    public static boolean isTrialActive(SharedPreferences prefs) {
        return TrialHelper.getTrialDaysLeft(prefs) > 0;
    }
}
