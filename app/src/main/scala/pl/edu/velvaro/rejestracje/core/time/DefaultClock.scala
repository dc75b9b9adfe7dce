/*
 * Implements Clock by returning the current DateTime in the default time zone.
 */
package pl.edu.velvaro.rejestracje.core.time

import com.github.nscala_time.time.Imports._

class DefaultClock extends Clock {
  def now: org.joda.time.DateTime = DateTime.now
}
