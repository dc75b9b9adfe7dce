/*
 * Times a synchronous block or a Future and sends the elapsed milliseconds to StatsD under the
 * given name, suffixed .success or .failure by outcome.
 */
package pl.edu.velvaro.rejestracje.stats

import com.timgroup.statsd.StatsDClient

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success, Failure}

object StatsDTimerUtils {
  def timeSync[T](name: String)(block: => T)(implicit statsd: StatsDClient): T = {
    val timer = Timer()

    try {
      val result = block
      statsd.time(s"$name.success", timer.getMillis)
      result
    } catch {
      case e: Throwable =>
        statsd.time(s"$name.failure", timer.getMillis)
        // Rethrows after recording, so callers still see the original exception.
        throw e
    }
  }

  def timeAsync[T](name: String)(future: Future[T])(implicit executionContext: ExecutionContext, statsd: StatsDClient): Future[T] = {
    val timer = Timer()
    // Timing starts at this call, not when the future began; andThen returns the original result
    // unchanged.
    future andThen {
      case Success(_) => statsd.time(s"$name.success", timer.getMillis)
      case Failure(_) => statsd.time(s"$name.failure", timer.getMillis)
    }
  }
}
