/*
 * Resolves @rmb by rounding the number to two decimals half up and splitting it into whole yuan
 * and a 0 to 99 fen remainder. Each part is spelled in capital digits: the whole part through
 * integerToRMB, then 角 and 分. A negative amount gets a leading 负, zero gives 零元整, and an amount
 * with no fraction ends in 整.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.impl.num.NumUtil;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * @rmb(*num)：数字的人民币大写金额，如1234.5为壹仟贰佰叁拾肆元伍角
 */
public class RMBExpression extends AbstExpression {

	public RMBExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BigDecimal num = NumUtil.toNumber(getParameter(expression, 1)).setScale(2, RoundingMode.HALF_UP);
		StringBuilder sb = new StringBuilder();
		if (num.signum() < 0) {
			sb.append("负");
			num = num.negate();
		}
		long yuan = num.longValue();
		// Example: 1234.5 becomes 1234.50, so yuan is 1234 and fen is 0.50 moved two places, 50.
		// That later splits into jiao 5 and fen 0.
		int fen = num.subtract(new BigDecimal(yuan)).movePointRight(2).intValue();
		if (yuan == 0 && fen == 0) {
			return "零元整";
		}
		if (yuan > 0) {
			sb.append(integerToRMB(yuan)).append('元');
		}
		int jiao = fen / 10;
		fen = fen % 10;
		if (jiao == 0 && fen == 0) {
			sb.append('整');
		} else {
			if (jiao > 0) {
				sb.append(DIGITS[jiao]).append('角');
			} else if (yuan > 0) {
				sb.append('零');
			}
			if (fen > 0) {
				sb.append(DIGITS[fen]).append('分');
			}
		}
		return sb.toString();
	}

	private static final char[] DIGITS = { '零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖' };
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] SECTIONS = { "", "万", "亿", "万" };

	/**
	 * A whole number in capitals, read digit by digit from the highest; a run of zeros reads as
	 * one 零 and every section of four digits that is not all zero takes its unit (万, 亿)
	 */
	private static String integerToRMB(long n) {
		String s = Long.toString(n);
		int len = s.length();
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int i = 0; i < len; i++) {
			int d = s.charAt(i) - '0';
			int pos = len - 1 - i;
			if (d == 0) {
				zero = true;
			} else {
				if (zero) {
					sb.append('零');
					zero = false;
				}
				sb.append(DIGITS[d]).append(UNITS[pos % 4]);
			}
			// At the last digit of each four-digit group above the lowest, the group unit is added
			// only if the group has a non-zero digit. Example 100010: the group "10" gives 壹拾万,
			// and the later zeros collapse to one 零, so the result is 壹拾万零壹拾.
			if (pos % 4 == 0 && pos > 0) {
				String section = s.substring(Math.max(0, i - 3), i + 1);
				if (Long.parseLong(section) > 0) {
					// pos / 4 % 4 picks 万, 亿, 万 for groups one to three and no unit for the group
					// at position 16.
					sb.append(SECTIONS[pos / 4 % 4]);
				}
			}
		}
		return sb.toString();
	}
}
