package com.amazon.adep.nimh.device.management.hostbridge;

/**
 * EnrollmentStatusProvider is used to determine whether or not a device has been enrolled.
 */
public interface EnrollmentStatusProvider {

  /**
   * Checks whether a device is enrolled.
   *
   * @return true if device is enrolled, false otherwise
   */
  boolean isEnrolled();
}
