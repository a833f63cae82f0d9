/*
 * Picks how many shapes the next level gets. A random base rises with getMaxCount; once getCount
 * reaches 10, the base is nudged by the mistake counts that saveProc writes to proc.0 and that
 * each getDifficulty call shifts back through proc.-1 to proc.-4, and the result is then clamped
 * to 3..8.
 */
package com.obbevel.diamond.box.level;

import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.diamond.box.data.DataProvider;

import java.util.Random;

public class Difficulty {
    private static final Random random = new Random();

    public static int getDifficulty() {
        int change = 1;
        int difficulty = pickBaseDifficulty();
        PreferenceStore store = DataProvider.getInstance().getStore();
        int proc0 = store.getInt("proc.0", 2);
        int proc_1 = store.getInt("proc.-1", 2);
        int proc_2 = store.getInt("proc.-2", 2);
        int proc_3 = store.getInt("proc.-3", 2);
        int proc_4 = store.getInt("proc.-4", 2);
        // Weighted sum of the recent results, newest weighs most.
        int avgPct = 0;
        // Each slot adds its full weight when its value is above 1, half when it is exactly 1, and
        // nothing when it is 0 or less.
        if (proc0 > 1) {
            avgPct = 10;
        } else if (proc0 > 0) {
            avgPct = 5;
        }
        if (proc_1 > 1) {
            avgPct += 8;
        } else if (proc_1 > 0) {
            avgPct += 4;
        }
        if (proc_2 > 1) {
            avgPct += 6;
        } else if (proc_2 > 0) {
            avgPct += 3;
        }
        if (proc_3 > 1) {
            avgPct += 4;
        } else if (proc_3 > 0) {
            avgPct += 2;
        }
        if (proc_4 > 1) {
            avgPct += 2;
        } else if (proc_4 > 0) {
            avgPct += 1;
        }
        // A score below 10 leaves change at +1, 10 to 15 gives 0, 16 to 23 gives -1 and 24 or more
        // gives -2. Example: proc.0 = 2, proc.-1 = 1 and the rest 0 give 10 + 4 = 14, so change is
        // 0; with no history every key defaults to 2, scoring 30 and giving -2.
        if (avgPct >= 10) {
            change = 0;
        }
        if (avgPct >= 16 && avgPct < 24) {
            change = -1;
        }
        if (avgPct >= 24) {
            change = -2;
        }
        // Shift the result history by one.
        store.putInt("proc.-1", proc0);
        // The old proc.-4 is overwritten, and proc.0 keeps its value until saveProc writes again,
        // so every call moves the history, including each retry inside LevelGenerator.generate.
        store.putInt("proc.-2", proc_1);
        store.putInt("proc.-3", proc_2);
        store.putInt("proc.-4", proc_3);
        // Below 10 the base is returned without adjustment or clamping, so it can be 9.
        if (DataProvider.getInstance().getCount() >= 10) {
            difficulty += change;
            if (difficulty < 3) {
                difficulty = 3;
            }
            if (difficulty > 8) {
                difficulty = 8;
            }
        }
        return difficulty;
    }

    private static int pickBaseDifficulty() {
        // Each band draws uniformly, from always 3 below 4 up to 6 to 9 at 1000 or more; lower
        // bounds and widths rise band by band.
        if (DataProvider.getInstance().getMaxCount() < 4) {
            return 3;
        }
        if (DataProvider.getInstance().getMaxCount() < 15) {
            return random.nextInt(2) + 3;
        }
        if (DataProvider.getInstance().getMaxCount() < 30) {
            return random.nextInt(2) + 4;
        }
        if (DataProvider.getInstance().getMaxCount() < 60) {
            return random.nextInt(3) + 4;
        }
        if (DataProvider.getInstance().getMaxCount() < 120) {
            return random.nextInt(4) + 4;
        }
        if (DataProvider.getInstance().getMaxCount() < 250) {
            return random.nextInt(3) + 5;
        }
        if (DataProvider.getInstance().getMaxCount() < 500) {
            return random.nextInt(4) + 5;
        }
        if (DataProvider.getInstance().getMaxCount() < 1000) {
            return random.nextInt(3) + 6;
        }
        return random.nextInt(4) + 6;
    }

    public static void saveProc(int mistakes) {
        // A store exception is swallowed, which leaves the previous proc.0 in place.
        try {
            DataProvider.getInstance().getStore().putInt("proc.0", mistakes);
        } catch (Exception ignore) {
        }
    }
}
