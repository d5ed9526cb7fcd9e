/*
 * Returns a name's index letter from UtilSpell's short spelling of its first non-blank character,
 * or "#" when there is none.
 */
package com.evvalio.bpms.util;

/**
 * The index letter of a name, for lists of names grouped by letter
 */
public class ChineseCahrToEnUtil {

	/**
	 * The upper-case first letter of the spelling of the name (its Pinyin for a Chinese
	 * character), "#" if the name is empty or does not start with a letter
	 */
	public static String getFirstLetter(String name) {
		if (name == null || name.trim().length() == 0) {
			return "#";
		}
		String spell = UtilSpell.getShortSpell(name.trim().substring(0, 1));
		if (spell.length() == 0) {
			return "#";
		}
		char c = Character.toUpperCase(spell.charAt(0));
		// Any other first character of the spelling, such as a digit, gives "#".
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}
}
