/*
 * Writes a date in Chinese characters for @date2Chinese: the year digit by digit, then the month
 * and day as Chinese numbers, so 2020-02-28 becomes 二〇二〇年二月二十八日.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @date2Chinese(*date)：将yyyy-MM-dd格式的日期转换成中文大写，如2020-02-28为二〇二〇年二月二十八日
 */
public class Date2ChineseExpression extends AbstDateExpression {

	public Date2ChineseExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String date = getParameter(expression, 1).trim();
		// Any time part is cut off before parsing, and an empty argument parses to today.
		Calendar c = parse(date.length() > 10 ? date.substring(0, 10) : date);
		StringBuilder sb = new StringBuilder();
		for (char ch : String.valueOf(c.get(Calendar.YEAR)).toCharArray()) {
			sb.append(DIGITS[ch - '0']);
		}
		sb.append('年').append(toChinese(c.get(Calendar.MONTH) + 1)).append('月');
		sb.append(toChinese(c.get(Calendar.DAY_OF_MONTH))).append('日');
		return sb.toString();
	}

	private static final char[] DIGITS = { '〇', '一', '二', '三', '四', '五', '六', '七', '八', '九' };

	/**
	 * 1 to 31 in Chinese: 十, 十一, 二十, 二十一 ...
	 */
	private static String toChinese(int n) {
		if (n < 10) {
			return String.valueOf(DIGITS[n]);
		}
		StringBuilder sb = new StringBuilder();
		if (n / 10 > 1) {
			sb.append(DIGITS[n / 10]);
		}
		sb.append('十');
		if (n % 10 > 0) {
			sb.append(DIGITS[n % 10]);
		}
		return sb.toString();
	}
}
