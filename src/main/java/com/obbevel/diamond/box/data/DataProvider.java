/*
 * Keeps one process-wide instance, set by initInstance, that reads level and coin values from a
 * PreferenceStore and writes coin totals back; getInstance throws IllegalStateException until
 * initInstance has run.
 */
package com.obbevel.diamond.box.data;

import android.content.Context;

import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.diamond.box.level.LevelData;

public class DataProvider {
	static DataProvider instance = null;
	PreferenceStore store;
	Context context;

	private DataProvider(PreferenceStore store, Context context) {
		this.store = store;
		this.context = context;
	}

	public static void initInstance(PreferenceStore store, Context context) {
		instance = new DataProvider(store, context);
	}

	public static DataProvider getInstance() {
		if (instance == null)
			throw new IllegalStateException(
					"Data provider not instanciated. Call initInstance from your main activity.");

		return instance;
	}

	public static int startingLives = 25;

	public int getMaxCount() {
		return store.getLevel();
	}

	public boolean applyItem(LevelData level) {
		// Credits the level's score multiplier as coins, then reports false in every case.
		addCoins(level.getScoreMultiplier());
		return false;
	}

	public int getCount() {
		return store.getLevel();
	}

	public void addCoins(int coins) {
		// Reads the stored total and writes back the sum: with 10 stored coins, addCoins(5) stores
		// 15.
		store.setCoins(getCoins() + coins);
	}

	public int getCoins() {
		return store.getCoins();
	}

	public PreferenceStore getStore() {
		return store;
	}
}
