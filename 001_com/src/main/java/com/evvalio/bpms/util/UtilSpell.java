package com.evvalio.bpms.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * The spelling (Hanyu Pinyin, lower case, without tones) of Chinese names, for sorting and search.
 * Characters that are no Chinese characters are kept as they are.
 */
public class UtilSpell {

	private static HanyuPinyinOutputFormat format() {
		HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
		f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		f.setVCharType(HanyuPinyinVCharType.WITH_V);
		return f;
	}

	/**
	 * The full spelling, e.g. "张三" gives "zhangsan"; null gives ""
	 */
	public static String getSpell(String text) {
		return spell(text, false);
	}

	/**
	 * The first letters of the spelling, e.g. "张三" gives "zs"; null gives ""
	 */
	public static String getShortSpell(String text) {
		return spell(text, true);
	}

	private static String spell(String text, boolean initialsOnly) {
		if (text == null) {
			return "";
		}
		HanyuPinyinOutputFormat f = format();
		StringBuilder sb = new StringBuilder(text.length() * 4);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] py = null;
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				try {
					py = PinyinHelper.toHanyuPinyinStringArray(c, f);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					throw new IllegalStateException(e);
				}
			}
			if (py != null && py.length > 0 && py[0].length() > 0) {
				sb.append(initialsOnly ? py[0].substring(0, 1) : py[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
