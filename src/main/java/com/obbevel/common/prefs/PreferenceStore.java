/*
 * Typed getters and setters over one private SharedPreferences file named by the caller, with
 * every setter committing at once. Most accessors read or write one key with a default of 0, false
 * or true. Some are aliases of another key: progress reads the level, and the total and best score
 * both read the coins. The top-ten table is one string under "scores", one line per entry of
 * level, tab, name, which setScoreName writes in sorted order and getScores reads back.
 */
package com.obbevel.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A game's stored state, over the SharedPreferences of the game's name.
 */
public class PreferenceStore {

    private static final int TOP_SIZE = 10;

    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes to storage before returning, on the calling thread; the other put methods
        // do the same.
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public int getLevel() {
        return getInt("level", 0);
    }

    public void setLevel(int level) {
        putInt("level", level);
    }

    public int getProgress() {
        return getLevel();
    }

    public int getCoins() {
        return getInt("coins", 0);
    }

    public void setCoins(int coins) {
        putInt("coins", coins);
    }

    public int getTotalScore() {
        return getCoins();
    }

    public int getBestScore() {
        return getCoins();
    }

    public int getGamesPlayed() {
        return getInt("gamesplayed", 0);
    }

    public void setGamesPlayed(int count) {
        putInt("gamesplayed", count);
    }

    /**
     * Adds one to playcount, e.g. 4 becomes 5.
     */
    public void onLevelCompleted() {
        putInt("playcount", getPlayCount() + 1);
    }

    public int getPlayCount() {
        return getInt("playcount", 0);
    }

    public int getReferCount() {
        return getInt("sharegamenum", 0);
    }

    public boolean isHelpShown() {
        return getBoolean("helpshown", false);
    }

    public void setHelpShown(boolean shown) {
        putBoolean("helpshown", shown);
    }

    public void setCurrentLevelState(int state) {
        putInt("levelstate", state);
    }

    public boolean isHintsEnabled() {
        // Defaults to true when the key has never been written; isPushEnabled does the same.
        return getBoolean("hintsenabled", true);
    }

    public void setMediationEnabled(boolean enabled) {
        putBoolean("mediation", enabled);
    }

    public boolean isPushEnabled() {
        return getBoolean("pushenabled", true);
    }

    public int getLastPosition() {
        return getInt("lastposition", 0);
    }

    public void setLastPosition(int position) {
        putInt("lastposition", position);
    }

    public boolean isNoAds() {
        return getBoolean("noads", false);
    }

    public void setNoAds(boolean noAds) {
        putBoolean("noads", noAds);
    }

    public int getHintsCount() {
        return getInt("hintscount", 0);
    }

    public void setHintsCount(int count) {
        putInt("hintscount", count);
    }

    public boolean isPurchasesRestored() {
        return getBoolean("purchasesrestored", false);
    }

    /**
     * Can only set the flag to true.
     */
    public void setPurchasesRestored() {
        putBoolean("purchasesrestored", true);
    }

    /**
     * Records the player's level under the name in the top ten: one entry a name, the best kept.
     */
    public void setScoreName(String name) {
        Map<String, Integer> scores = getScores();
        Integer best = scores.get(name);
        // A name keeps its higher level: with Bob stored at 3 and a current level of 4, Bob
        // becomes 4; stored at 6, he stays at 6.
        if (best == null || best < getLevel()) {
            scores.put(name, getLevel());
        }
        // For example, Ann 5 and Bob 4 are written as "5", tab, "Ann", newline, "4", tab, "Bob".
        // Only the ten entries sorted returns are written, so a lower entry, even the one just
        // added, can drop out.
        StringBuilder stored = new StringBuilder();
        for (Map.Entry<String, Integer> entry : sorted(scores)) {
            if (stored.length() > 0) {
                stored.append('\n');
            }
            stored.append(entry.getValue()).append('\t').append(entry.getKey());
        }
        putString("scores", stored.toString());
    }

    /**
     * The top ten, best first: name to level.
     */
    public LinkedHashMap<String, Integer> getScores() {
        LinkedHashMap<String, Integer> scores = new LinkedHashMap<String, Integer>();
        String stored = getString("scores", "");
        // An empty store splits into one empty line with no tab, so the map is empty. A line
        // counts only when its tab is after the first character, and the text before the tab must
        // parse as an int.
        for (String line : stored.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                // LinkedHashMap keeps the stored line order, so the map comes back best first.
                scores.put(line.substring(tab + 1), Integer.parseInt(line.substring(0, tab)));
            }
        }
        return scores;
    }

    private static List<Map.Entry<String, Integer>> sorted(Map<String, Integer> scores) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Sorts by descending level. Collections.sort is stable, so equal levels keep map
                // order, and names already stored stay ahead of a newly added one.
                return b.getValue() - a.getValue();
            }
        });
        // subList is a view of the sorted list that holds its first ten entries.
        return entries.size() > TOP_SIZE ? entries.subList(0, TOP_SIZE) : entries;
    }
}
