/*
 * Turns Chinese text into uppercase, toneless Hanyu Pinyin with pinyin4j, either as full syllables
 * or as one initial per character, and joins string arrays with a separator. Both pinyin methods
 * share the same output format, with ü kept as a Unicode character. For characters with several
 * readings they take only the first reading the library returns.
 */
package com.evvalio.bpms.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class StringTool {
	/**
	 * 汉字转为汉语拼音
	 * @param chinese 汉字
	 * @return 汉语拼音
	 */
	public static String chineseToPinyin(String chinese){
		// Null and empty input both give "".
		if(chinese==null||"".equals(chinese)){
			return "";
		}
		String str = "";
        char[] cs=chinese.toCharArray();
        HanyuPinyinOutputFormat hpof = new HanyuPinyinOutputFormat(); 
        hpof.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        hpof.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        hpof.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        try {
			for (int i = 0; i < cs.length; i++) {
				String[] strs=PinyinHelper.toHanyuPinyinStringArray(cs[i],hpof);
				// The library returns null for characters it has no reading for, such as Latin
				// letters or digits, and these are dropped. So "中国" gives "ZHONGGUO", and "中1"
				// gives only "ZHONG".
				if(strs!=null){
					str += strs[0];	
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// On a format error the text built so far is returned, not an error.
			e.printStackTrace();
		}
		return str;
	}

	
	/**
	 * 汉字转为汉语拼音的首字母
	 * @param chinese 汉字
	 * @return 汉语拼音的首字母
	 */
	public static String chineseToInitial(String chinese){
		if(chinese==null||"".equals(chinese)){
			return "";
		}
		String str = "";
        char[] cs=chinese.toCharArray();
        HanyuPinyinOutputFormat hpof = new HanyuPinyinOutputFormat(); 
        hpof.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        hpof.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        hpof.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        try {
			for (int i = 0; i < cs.length; i++) {
				String[] strs=PinyinHelper.toHanyuPinyinStringArray(cs[i],hpof);
				// Unlike chineseToPinyin, unmapped characters are kept as they are, so "中国a" gives
				// "ZG" plus "a". The final toUpperCase then turns it into "ZGA".
				if(strs!=null){
					str += strs[0].substring(0, 1);	
				}else{
					str+=cs[i];
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return str.toUpperCase();
	}
	
	public static String arrayToString(String[] array,String sign) {
		// A null array is handled the same as an empty one and gives "".
		if (array == null)
			array = new String[] {};
		if (array.length == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (String str : array) {
			sb.append(str).append(sign);
		}
		// The separator is added after every element and the last one is cut off. For {"a","b"}
		// with "," the buffer holds "a,b," and the result is "a,b".
		return sb.substring(0, sb.length() - sign.length());
	}
	
	
}
