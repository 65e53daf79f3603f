/*
 * Guards for the integer math routines: each check throws IllegalArgumentException or
 * ArithmeticException with a message naming the property and value, and the value checks return
 * that value unchanged so they can wrap an expression inline.
 */
package app.intmath;

final class IntPreconditions {
    private IntPreconditions() {
    }

    static int checkNonNegative(String propertyName, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(propertyName + " (" + value + ") must be >= 0");
        }
        return value;
    }

    static int checkPositive(String propertyName, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(propertyName + " (" + value + ") must be > 0");
        }
        return value;
    }

    static void checkRoundingUnnecessary(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
