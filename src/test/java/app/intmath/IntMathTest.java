/*
 * Checks IntMath's rounded log2, sqrt and division and its power-of-two test against worked
 * values, then checks that bad input fails with exactly the expected exception type.
 */
package app.intmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.RoundingMode;

import org.junit.Test;

public class IntMathTest {
    /**
     * Compares exception classes with equals, so a subclass of the expected type fails; if the
     * call throws nothing, fail raises an AssertionError, which this catch does not take.
     */
    private static void assertThrows(Class<? extends RuntimeException> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void intMath_roundsLogSqrtAndDivisionAsAsked() {
        assertEquals(3, IntMath.log2(10, RoundingMode.FLOOR));
        assertEquals(4, IntMath.log2(10, RoundingMode.CEILING));
        assertEquals(3, IntMath.log2(11, RoundingMode.HALF_UP));
        assertEquals(4, IntMath.log2(12, RoundingMode.HALF_UP));
        assertEquals(3, IntMath.sqrt(10, RoundingMode.FLOOR));
        assertEquals(4, IntMath.sqrt(10, RoundingMode.CEILING));
        // sqrt(12) is about 3.46 and sqrt(13) about 3.61, on either side of 3.5, whose square is
        // 12.25, so HALF_DOWN gives 3 and then 4.
        assertEquals(3, IntMath.sqrt(12, RoundingMode.HALF_DOWN));
        assertEquals(4, IntMath.sqrt(13, RoundingMode.HALF_DOWN));
        // -7 / 2 is -3.5: DOWN truncates toward zero to -3 and FLOOR goes to -4; under HALF_EVEN,
        // 2.5 gives 2 and 3.5 gives 4.
        assertEquals(-3, IntMath.divide(-7, 2, RoundingMode.DOWN));
        assertEquals(-4, IntMath.divide(-7, 2, RoundingMode.FLOOR));
        assertEquals(2, IntMath.divide(5, 2, RoundingMode.HALF_EVEN));
        assertEquals(4, IntMath.divide(7, 2, RoundingMode.HALF_EVEN));
        assertEquals(3, IntMath.divide(5, 2, RoundingMode.HALF_UP));
        assertTrue(IntMath.isPowerOfTwo(64));
        assertFalse(IntMath.isPowerOfTwo(0));
        // Integer.MIN_VALUE has a single bit set but is negative, and is expected not to count.
        assertFalse(IntMath.isPowerOfTwo(Integer.MIN_VALUE));
    }

    @Test
    public void intMath_rejectsBadArguments() {
        assertThrows(IllegalArgumentException.class, () -> IntMath.log2(0, RoundingMode.FLOOR));
        assertThrows(ArithmeticException.class, () -> IntMath.log2(10, RoundingMode.UNNECESSARY));
        assertThrows(IllegalArgumentException.class, () -> IntMath.sqrt(-1, RoundingMode.FLOOR));
        assertThrows(ArithmeticException.class, () -> IntMath.sqrt(10, RoundingMode.UNNECESSARY));
        assertThrows(ArithmeticException.class, () -> IntMath.divide(1, 0, RoundingMode.FLOOR));
        assertThrows(ArithmeticException.class, () -> IntMath.divide(7, 2, RoundingMode.UNNECESSARY));
        assertThrows(NullPointerException.class, () -> IntMath.divide(7, 2, null));
    }
}
