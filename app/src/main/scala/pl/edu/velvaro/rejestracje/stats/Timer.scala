/*
 * Measures wall time since a Timer was built, reading Clock.realNow() once at construction and
 * again on each getMillis call.
 */
package pl.edu.velvaro.rejestracje.stats

import com.github.nscala_time.time.Imports.DateTime

import pl.edu.velvaro.rejestracje.core.time.Clock

class Timer {
  private val start: DateTime = Clock.realNow()

  /**
   * Elapsed milliseconds since construction, narrowed to Int.
   */
  def getMillis: Int = (Clock.realNow().getMillis - start.getMillis).toInt
}

object Timer {
  def apply(): Timer = new Timer()
}
