/*
 * Formats doubles in the manner of C's printf %g. formatGeneral finds the decimal exponent of the
 * value and uses it to choose scientific or fixed notation. Each branch rounds half-up to the
 * given number of significant digits using the value's exact binary expansion in BigDecimal. Both
 * branches then strip trailing zeros, and formatPaddedGeneral right-aligns the result with spaces.
 */
package org.lantaren.output;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Formatter helpers for C printf %g-style numeric output.
 */
public final class CStyleFormatter {

    private CStyleFormatter() {
    }

    public static String formatGeneral(double value) {
        return formatGeneral(value, 6);
    }

    public static String formatGeneral(double value, int precision) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        if (precision <= 0) {
            precision = 1;
        }
        if (value == 0.0) {
            return "0";
        }

        double absValue = Math.abs(value);
        // Exponent of the leading digit: 0.00042 gives -4 and 123.4 gives 2.
        int exponent = (int) Math.floor(Math.log10(absValue));

        // With precision 6, 123456789 (exponent 8) becomes 1.23457e+08, while 0.0001234 (exponent
        // -4) stays fixed as 0.0001234.
        boolean scientific = exponent < -4 || exponent >= precision;
        return scientific
                ? formatScientific(value, precision, exponent)
                : formatFixed(value, precision, exponent);
    }

    public static String formatPaddedGeneral(double value, int width, int precision) {
        String text = formatGeneral(value, precision);
        // Text already at or beyond the width is returned without truncation.
        if (text.length() >= width) {
            return text;
        }
        StringBuilder builder = new StringBuilder(width);
        builder.append(" ".repeat(width - text.length()));
        builder.append(text);
        return builder.toString();
    }

    public static String formatFixedOneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static String formatScientific(double value, int precision, int exponent) {
        String sign = value < 0 ? "-" : "";
        BigDecimal mantissa = new BigDecimal(Math.abs(value));
        mantissa = mantissa.movePointLeft(exponent);
        mantissa = mantissa.round(new MathContext(precision, RoundingMode.HALF_UP));
        // Rounding can carry into a new digit: 9.9999996e-5 rounds to a mantissa of 10.0000, so it
        // is shifted back to 1 and the exponent becomes -4.
        if (mantissa.compareTo(BigDecimal.TEN) >= 0) {
            mantissa = mantissa.movePointLeft(1);
            exponent++;
        }
        return sign + trimTrailingZeros(mantissa.toPlainString()) + "e" + formatExponent(exponent);
    }

    private static String formatFixed(double value, int precision, int exponent) {
        // Keeps precision significant digits in total; for exponent -4 and precision 6, this gives
        // 9 decimal places.
        int digitsAfterDecimal = Math.max(0, precision - exponent - 1);
        BigDecimal rounded = new BigDecimal(value)
                .setScale(digitsAfterDecimal, RoundingMode.HALF_UP);
        return trimTrailingZeros(rounded.toPlainString());
    }

    private static String trimTrailingZeros(String text) {
        // Only fractional text is trimmed, so an integer such as "100" keeps its zeros.
        if (text.indexOf('.') < 0) {
            return text;
        }

        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '0') {
            end--;
        }
        if (end > 0 && text.charAt(end - 1) == '.') {
            end--;
        }
        return text.substring(0, end);
    }

    private static String formatExponent(int exponent) {
        String sign = exponent < 0 ? "-" : "+";
        int abs = Math.abs(exponent);
        // Exponents always have at least two digits: -5 gives "-05" and 123 gives "+123".
        if (abs < 10) {
            return sign + "0" + abs;
        }
        return sign + abs;
    }
}
