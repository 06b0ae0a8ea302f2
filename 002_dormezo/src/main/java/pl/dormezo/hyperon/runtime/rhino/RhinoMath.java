/*
 * Decimal helpers for functions. Each argument is first made plain by RhinoType and then read as a
 * BigDecimal through TypeConverter. Rounding passes a null result through, while min and max
 * reject it.
 */
package pl.dormezo.hyperon.runtime.rhino;

import java.math.BigDecimal;
import java.math.RoundingMode;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

/**
 * Decimal arithmetic for functions ("math"): rounding to a number of decimal places, and the
 * smaller and greater of two values. Arguments may be numbers, decimal text or value holders;
 * results are decimals.
 */
public class RhinoMath {

    private final TypeConverter converter = new TypeConverter();

    /**
     * @return the value rounded half up to the scale, e.g. round(2.345, 2) gives 2.35
     */
    public BigDecimal round(Object value, int scale) {
        return scale(value, scale, RoundingMode.HALF_UP);
    }

    /**
     * @return the value rounded towards positive infinity, e.g. roundUp(2.341, 2) gives 2.35
     */
    public BigDecimal roundUp(Object value, int scale) {
        // CEILING moves towards positive infinity even for negatives, so roundUp(-2.349, 2) gives
        // -2.34.
        return scale(value, scale, RoundingMode.CEILING);
    }

    /**
     * @return the value rounded towards negative infinity, e.g. roundDown(2.349, 2) gives 2.34
     */
    public BigDecimal roundDown(Object value, int scale) {
        // FLOOR works the same way, so roundDown(-2.341, 2) gives -2.35.
        return scale(value, scale, RoundingMode.FLOOR);
    }

    public BigDecimal min(Object a, Object b) {
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        // compareTo ignores scale, so on a tie such as 2.0 and 2.00 the first argument is
        // returned.
        return x.compareTo(y) <= 0 ? x : y;
    }

    public BigDecimal max(Object a, Object b) {
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        return x.compareTo(y) >= 0 ? x : y;
    }

    private BigDecimal scale(Object value, int scale, RoundingMode mode) {
        BigDecimal decimal = converter.getDecimal(RhinoType.plain(value));
        return decimal == null ? null : decimal.setScale(scale, mode);
    }

    private BigDecimal decimal(Object value) {
        BigDecimal decimal = converter.getDecimal(RhinoType.plain(value));
        // An argument that gives no decimal stops min and max with this exception.
        if (decimal == null) {
            throw new IllegalArgumentException("not a number: " + value);
        }
        return decimal;
    }
}
