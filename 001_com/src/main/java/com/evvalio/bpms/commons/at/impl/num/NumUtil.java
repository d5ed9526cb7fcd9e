/*
 * Shared parsing and formatting for the number and logic formulas. toNumber turns an argument into
 * a BigDecimal, toText turns a result back into text, and toScale reads an optional scale
 * argument.
 */
package com.evvalio.bpms.commons.at.impl.num;

import java.math.BigDecimal;

/**
 * Numbers of the number and logic formulas: arguments are read as decimals (thousands separators
 * and blanks are ignored) and values are written without exponent and without trailing zeros.
 */
public final class NumUtil {

	private NumUtil() {
	}

	/**
	 * @throws IllegalArgumentException when the value is no number
	 */
	public static BigDecimal toNumber(String value) {
		// Only outer blanks are trimmed and all commas are removed, so 1,234.5 reads as 1234.5;
		// BigDecimal also accepts exponent forms such as 1E3.
		String v = value == null ? "" : value.trim().replace(",", "");
		if (v.length() == 0) {
			throw new IllegalArgumentException("缺少数值参数");
		}
		try {
			return new BigDecimal(v);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("[" + value + "]不是数值");
		}
	}

	public static String toText(BigDecimal value) {
		BigDecimal v = value.stripTrailingZeros();
		// Stripping 1200 gives 1.2E+3 with scale -2, so the scale is reset to 0 to print 1200.
		if (v.scale() < 0) {
			v = v.setScale(0);
		}
		return v.toPlainString();
	}

	/**
	 * The scale argument, the default when it is empty
	 */
	public static int toScale(String value, int defaultScale) {
		String v = value == null ? "" : value.trim();
		// A non-integer scale such as 2.5 throws NumberFormatException.
		return v.length() == 0 ? defaultScale : Integer.parseInt(v);
	}
}
