/*
 * Abstracts reading the current time; realNow builds one from system milliseconds.
 */
package pl.edu.velvaro.rejestracje.core.time

import com.github.nscala_time.time.Imports._

trait Clock {
  def now: DateTime
}

object Clock {
  def realNow() = new DateTime(System.currentTimeMillis)
}
