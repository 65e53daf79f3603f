/*
 * One action applied to a named package, returning whether it succeeded.
 */
package com.amazon.adep.nimh.device.management.restriction;

public interface Restriction {

    boolean enforceRestriction(final String packageName);
}
