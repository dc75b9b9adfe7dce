/*
 * Runs a callback after a delay taken from a config-built Strategy, optionally running the first
 * call at once; reset() restarts both the strategy and the first-call flag.
 */
package pl.edu.velvaro.rejestracje.core.utils.backoff

import scala.concurrent.ExecutionContext

import akka.actor.Scheduler
import com.typesafe.config.Config

class Backoff(config: Config)(implicit scheduler: Scheduler, executionContext: ExecutionContext) {
  protected val immediateFirstRetry = config.getBoolean("immediate-first-retry")
  protected val strategy = Strategy(config)
  protected var firstRetryDone = false

  def backoff(f: => Unit) = {
    if (!immediateFirstRetry || firstRetryDone) {
      scheduler.scheduleOnce(strategy.next())(f)
    } else {
      f
    }

    // Set after either branch, so only the first call since construction or reset() can skip the
    // delay.
    firstRetryDone = true
  }

  def reset() = {
    strategy.reset()
    firstRetryDone = false
  }
}
