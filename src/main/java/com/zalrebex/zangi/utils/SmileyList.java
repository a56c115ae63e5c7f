/*
 * Builds a fixed list pairing six drawable resource ids with text codes; each CountedText stores
 * the id as its count and the code as its text.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.items.CountedText;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class SmileyList {

	private ArrayList<CountedText> smileys=new ArrayList<CountedText>();
	public SmileyList(){
		// The two arrays are matched by index, so a new entry must go at the same position in
		// both.
		Integer[] resInt=new Integer[]{
				R.drawable.hand_like_smile,
				R.drawable.hand_dislike_smile,
				R.drawable.question_smile,
				R.drawable.hehe_smile,
				R.drawable.kiss2_smile,
				R.drawable.cant_talk_smile
		
		};
		String[] str=new String[]{
				"(LIKE)",
				"(DISLIKE)",
				"<?",
				"|D",
				"(LIPS)",
				":X"
		};
		
		for (int i = 0; i < resInt.length; i++) {
			CountedText countedText = new CountedText();
			countedText.setCount(resInt[i]);
			countedText.setText(str[i]);
			smileys.add(countedText);
		}
	}
	
	/**
	 * The index must be below the list size. getSmileys returns the list itself.
	 */
	public CountedText getSmiley(int i) {
		return smileys.get(i);
	}

	public ArrayList<CountedText> getSmileys() {
		return smileys;
	}
}
