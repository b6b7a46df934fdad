/*
 * Holds the section titles in display order and a drawable picker.
 */
package com.lanriza.educationapp.bbcenglish.main;

import com.lanriza.educationapp.bbcenglish.R;

import java.util.Random;

public class SectionList {

	private static final Random RANDOM = new Random();

	public static final String[] SectionList = {
			"The English We Speak",
			"Words in the News",
			"6 Minute English", 
			"Pronunciation", 
			"Drama",
			"News Report", 
			"Lingohack" };

	/**
	 * nextInt(1) always returns 0, so this always gives the launcher icon.
	 */
	public static int getRandomCheeseDrawable() {
		switch (RANDOM.nextInt(1)) {
		default:
		case 0:
			return R.mipmap.ic_launcher;
		}
	}
}
