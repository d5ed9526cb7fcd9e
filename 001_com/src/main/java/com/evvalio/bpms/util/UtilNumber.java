package com.evvalio.bpms.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Decimal arithmetic without the binary rounding errors of double (through BigDecimal), and
 * number texts with a fixed count of decimals
 */
public class UtilNumber {

	public static double add(double a, double b) {
		return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
	}

	/**
	 * The sum of two number texts; an empty text counts as 0
	 */
	public static double add(String a, String b) {
		return toBig(a).add(toBig(b)).doubleValue();
	}

	public static double sub(double a, double b) {
		return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
	}

	/**
	 * The difference of two number texts as text; an empty text counts as 0
	 */
	public static String sub(String a, String b) {
		return toBig(a).subtract(toBig(b)).toPlainString();
	}

	/**
	 * a / b of two number texts, rounded half up to scale decimals, as text
	 *
	 * @throws ArithmeticException if b is 0
	 */
	public static String div(String a, String b, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("scale must not be negative");
		}
		return toBig(a).divide(toBig(b), scale, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * a / b rounded half up to scale decimals
	 *
	 * @throws ArithmeticException if b is 0
	 */
	public static double div(double a, double b, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("scale must not be negative");
		}
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * v rounded half up to scale decimals
	 */
	public static double round(double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("scale must not be negative");
		}
		return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The number rounded half up to point decimals, e.g. fixPoint(1.555, 2) gives 1.56
	 */
	public static double fixPoint(double v, int point) {
		return doFixPoint(v, point, true);
	}

	/**
	 * The number text with exactly point decimals; an empty text counts as 0
	 */
	public static String fixPoint(String v, int point) {
		return toBig(v).setScale(Math.max(point, 0), RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * v with point decimals, rounded half up if round is true, else cut off
	 */
	public static double doFixPoint(double v, int point, boolean round) {
		return BigDecimal.valueOf(v).setScale(Math.max(point, 0), round ? RoundingMode.HALF_UP : RoundingMode.DOWN).doubleValue();
	}

	/**
	 * A money text with thousands separators and digit decimals, e.g. toFixMoney(1234.5, 2) gives "1,234.50"
	 */
	public static String toFixMoney(double v, int digit) {
		StringBuilder pattern = new StringBuilder("#,##0");
		if (digit > 0) {
			pattern.append('.');
			for (int i = 0; i < digit; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat df = new DecimalFormat(pattern.toString());
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(BigDecimal.valueOf(v));
	}

	public static String toFixMoney(String v, int digit) {
		return toFixMoney(toBig(v).doubleValue(), digit);
	}

	private static BigDecimal toBig(String s) {
		if (s == null || s.trim().length() == 0) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(s.trim().replace(",", ""));
	}
}
