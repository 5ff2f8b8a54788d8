/*
 * Holds one high-score entry in public fields; the getters show a null name as "_ _ _" and a zero
 * or negative combo as "-".
 */
package com.PriteNo;

public class HighScoreContainer {

	public boolean isNew;
	public int gameCounter;
	public int score;
	public int maxCombo;
	public String name;
	
	public boolean isUploaded;

	
	public String getDisplayName() {
		return (name != null) ? name : "_ _ _";
	}

	public String getDisplayScore() {
		return String.valueOf(score);
	}
	
	public String getDisplayCombo() {
		return (maxCombo > 0) ? String.valueOf(maxCombo) : "-";
	}
}
