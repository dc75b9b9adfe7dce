/*
 * Produces retry delays from a config block: the companion picks a linear or exponential subclass
 * by the "strategy" key, and SimpleStrategy keeps an attempt counter that next() raises and
 * reset() zeroes. Each delay is the subclass factor times unit-delay, capped at max-delay.
 */
package pl.edu.velvaro.rejestracje.core.utils.backoff

import scala.concurrent.duration._

import com.typesafe.config.Config

sealed trait Strategy {
  def next(): FiniteDuration
  def reset(): Unit
}

object Strategy {
  /**
   * Matching is exact, so any other value, including a different letter case, throws
   * IllegalArgumentException.
   */
  def apply(config: Config): Strategy = config.getString("strategy") match {
    case "linear" =>
      new LinearStrategy(config)
    case "exponential" =>
      new ExponentialStrategy(config)
    case strategy =>
      throw new IllegalArgumentException(s"Unknown strategy: $strategy")
  }
}

sealed abstract class SimpleStrategy(config: Config) extends Strategy {
  protected val unitDelay: FiniteDuration = config.getDuration("unit-delay", MILLISECONDS).milliseconds
  protected val maxDelay: FiniteDuration = config.getDuration("max-delay", MILLISECONDS).milliseconds

  private var attempt: Int = 0

  /**
   * The first call after construction or reset uses attempt 1. The result never exceeds maxDelay.
   */
  final def next(): FiniteDuration = {
    attempt += 1
    (factorForAttempt(attempt) * unitDelay).min(maxDelay)
  }

  final def reset(): Unit = {
    attempt = 0
  }

  protected def factorForAttempt(attempt: Int): Int
}

/**
 * With unit-delay 100 ms and max-delay 1 s, delays run 100, 200, 300 ms and so on, holding at 1 s
 * from attempt 10.
 */
final class LinearStrategy(config: Config) extends SimpleStrategy(config) {
  override protected def factorForAttempt(attempt: Int): Int = attempt
}

/**
 * With the same settings, delays are 100, 200, 400 and 800 ms, then 1000 ms from attempt 5.
 */
final class ExponentialStrategy(config: Config) extends SimpleStrategy(config) {
  override protected def factorForAttempt(attempt: Int): Int = {
    // Attempts 1, 2, 3 give factors 1, 2, 4. From attempt 32 on, 1 << 31 would wrap to
    // Int.MinValue, so Int.MaxValue is used instead.
    if (attempt > 31) Int.MaxValue else 1 << (attempt - 1)
  }
}
