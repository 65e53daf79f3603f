package app.intmath;

import com.google.common.base.Preconditions;

import java.math.RoundingMode;

public final class IntMath {

    private IntMath() {
    }

    /**
     * Returns the base-2 logarithm of {@code x}, rounded according to the specified rounding mode.
     * <p>
     * <p>{@code IllegalArgumentException} is thrown if {@code x <= 0}
     * {@code ArithmeticException} is thrown if the mode is {@code UNNECESSARY} and if {@code x} is
     * not a power of two
     */
    public static int log2(int x, RoundingMode mode) {
        IntPreconditions.checkPositive("", x);
        switch (mode) {
            case UNNECESSARY:
                IntPreconditions.checkRoundingUnnecessary(isPowerOfTwo(x));
                // fall through
            case DOWN:
            case FLOOR:
                return (Integer.SIZE - 1) - Integer.numberOfLeadingZeros(x);

            case UP:
            case CEILING:
                return Integer.SIZE - Integer.numberOfLeadingZeros(x - 1);

            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                // Since sqrt(2) is irrational, log2(x) - logFloor cannot be exactly 0.5
                int leadingZeros = Integer.numberOfLeadingZeros(x);
                // floor(2^(logFloor + 0.5))
                int cmp = MAX_POWER_OF_SQRT2_UNSIGNED >>> leadingZeros;
                int logFloor = (Integer.SIZE - 1) - leadingZeros;
                return logFloor + lessThan(cmp, x);

            default:
                throw new AssertionError();
        }
    }

    /**
     * The biggest half power of two that can fit in an unsigned int.
     */
    private static final int MAX_POWER_OF_SQRT2_UNSIGNED = 0xB504F333;

    /**
     * Returns the square root of {@code x}, rounded with the specified rounding mode.
     */
    public static int sqrt(int x, RoundingMode mode) {
        IntPreconditions.checkNonNegative("", x);

        int sqrtFloor = sqrtFloor(x);

        int halfSquare;
        switch (mode) {
            case UNNECESSARY:
                IntPreconditions.checkRoundingUnnecessary(sqrtFloor * sqrtFloor == x);
                return sqrtFloor;
            case FLOOR:
            case DOWN:
                return sqrtFloor;
            case CEILING:
            case UP:
                return sqrtFloor + lessThan(sqrtFloor * sqrtFloor, x);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                halfSquare = sqrtFloor * sqrtFloor + sqrtFloor;
                /*
                 * We wish to test whether or not x <= (sqrtFloor + 0.5)^2 = halfSquare + 0.25. Since both x and halfSquare
                 * are integers, this is equivalent to testing whether or not x <= halfSquare. (We have to deal with
                 * overflow, though.)
                 *
                 * If we treat halfSquare as an unsigned int, we know that sqrtFloor^2 <= x < (sqrtFloor + 1)^2
                 * halfSquare - sqrtFloor <= x < halfSquare + sqrtFloor + 1 so |x - halfSquare| <= sqrtFloor.  Therefore
                 * both x and halfSquare are contained in the range of a signed int.  Therefore casting is properly
                 * ordered. If we invert the ordering by adding (2^32 - 1), we can continue to order as if using signed
                 * ints.  The final result is lessThan(x + 2^32 - 1, halfSquare + 2^32 - 1) => lessThan(x, halfSquare)
                 */
                return sqrtFloor + lessThan(halfSquare, x);
            default:
                throw new AssertionError();
        }
    }

    /**
     * Returns the greatest {@code int} value less than or equal to the square root of {@code x}.
     * <p>
     * Invariants:
     * <ul>
     * <li>{@code sqrtFloor * sqrtFloor <= x}
     * <li>{@code (sqrtFloor + 1) * (sqrtFloor + 1) > x}
     * </ul>
     * <p>
     * when no overflow occurs.
     */
    private static int sqrtFloor(int x) {
        return (int) Math.sqrt(x);
    }

    /**
     * Divides {@code numerator} by {@code denominator}, rounding according to the specified rounding mode.
     * <p>
     * {@code ArithmeticException} is thrown if the mode is {@code UNNECESSARY} and {@code a} is not an integer
     * multiple of {@code b}
     */
    public static int divide(int numerator, int denominator, RoundingMode roundingMode) {
        Preconditions.checkNotNull(roundingMode);
        if (denominator == 0) {
            throw new ArithmeticException("/ by zero");
        }

        int div = numerator / denominator;
        int rem = numerator - denominator * div; // equal to numerator % denominator

        if (rem == 0) {
            return div;
        }

        /*
         * Normal Java division rounds towards 0, consistently with RoundingMode.DOWN. We just have to deal with the cases
         * where rounding towards 0 is wrong, which typically depends on the sign of denominator.
         *
         * signum is 1 if denominator and numerator have the same signs and -1 if they have opposite signs.
         */
        int signum = 1 | ((numerator ^ denominator) >> (Integer.SIZE - 1));
        boolean increment;
        switch (roundingMode) {
            case UNNECESSARY:
                IntPreconditions.checkRoundingUnnecessary(rem == 0); // fall through
            case DOWN:
                increment = false;
                break;
            case UP:
                increment = true;
                break;
            case CEILING:
                increment = signum > 0;
                break;
            case FLOOR:
                increment = signum < 0;
                break;
            case HALF_EVEN:
            case HALF_DOWN:
            case HALF_UP:
                int absRem = Math.abs(rem);
                int cmpRemToHalfDivisor = absRem - (Math.abs(denominator) - absRem);
                /*
                 * Round up if the fraction is >50%, or == 50% and the quotient is odd and "even" is the strategy used.
                 */
                if (cmpRemToHalfDivisor == 0) {
                    /*
                     * exactly 50%
                     */
                    increment = (roundingMode == RoundingMode.HALF_UP)
                            | (roundingMode == RoundingMode.HALF_EVEN & (div & 1) != 0);
                } else {
                    increment = cmpRemToHalfDivisor > 0;
                }
                break;
            default:
                throw new AssertionError();
        }
        return increment ? div + signum : div;
    }

    /**
     * Returns 1 if {@code x < y} and 0 otherwise, assuming {@code x - y} does not overflow.
     */
    static int lessThan(int x, int y) {
        return (x - y) >>> (Integer.SIZE - 1);
    }

    /**
     * Returns {@code true} if {@code x} represents a power of two.
     */
    public static boolean isPowerOfTwo(int x) {
        return x > 0 & (x & (x - 1)) == 0;
    }
}
