package com.amazon.adep.nimh.device.management.hostbridge;

import java.util.Date;

/**
 * Abstraction to access system clock.
 */
public interface Clock {
  /** @see System#currentTimeMillis() */
  long currentTimeMillis();

  /** @see android.os.SystemClock#elapsedRealtime() */
  long elapsedRealtime();

  /** @return the system time in a Date object. */
  Date getTime();
}
