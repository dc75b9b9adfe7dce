package pl.edu.velvaro.rejestracje.api.utils

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import com.typesafe.config.Config

/* EMA-based probabilistic throttling of excessive requests */
class Throttler(config: Config) {
  protected val lowMark = config.getDuration("low-mark", TimeUnit.MILLISECONDS)
  protected val highMark = config.getDuration("high-mark", TimeUnit.MILLISECONDS)
  protected val minPassRatio = config.getDouble("min-pass-ratio")
  protected val alpha = config.getDouble("alpha")
  require(0L <= lowMark && lowMark <= highMark, "require: 0 <= low-mark <= high-mark")
  require(0 < minPassRatio && minPassRatio <= 1, "require: 0 < min-pass-ratio <= 1")
  require(0 < alpha && alpha <= 1, "require: 0 < alpha <= 1")

  /**
   * Starts at 0, so every request passes until recorded samples lift the average to lowMark.
   */
  protected var averageMillis = new AtomicInteger()

  def pass(): Boolean = {
    val currentMillis = averageMillis.get()
    if (currentMillis < lowMark)
      true
    else {
      val ratio =
        if (currentMillis >= highMark) 1.0
        else (currentMillis - lowMark).toDouble / (highMark - lowMark)
      // Example: lowMark 100, highMark 300, minPassRatio 0.2, average 200 gives ratio 0.5,
      // rejection chance 0.8 * 0.5 = 0.4, so 60% pass; at or above highMark only minPassRatio
      // passes.
      ThreadLocalRandom.current.nextDouble >= (1 - minPassRatio) * ratio
    }
  }

  def record(millis: Int): Unit = {
    // estimating ema_n from: ema_n = ema_{n-1} * (1 - alpha) + x_n * alpha
    // since ema_{n-1} is not exactly current value we may:
    // - slightly overestimate it in some distant past there was a burst of requests
    //   but since that moment it has stabilized at constant, lower level
    // - slightly underestimate it in some distant past if the EMA has followed bell curve
    //   starting at small values, going up and then falling again
    // however, these differences will be neglectable in practice
    val currentMillis = averageMillis.get()
    val newMillis = (currentMillis * (1 - alpha) + millis * alpha).toInt
    // If another thread updated the average meanwhile, the swap fails and this sample is dropped
    // rather than retried.
    averageMillis.compareAndSet(currentMillis, newMillis)
  }
}
