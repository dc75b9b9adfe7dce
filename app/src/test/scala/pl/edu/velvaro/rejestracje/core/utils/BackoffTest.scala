/*
 * Checks the retry delays that Strategy reads from config and the Backoff that runs retries on an
 * actor system's scheduler. The linear and exponential strategies are checked for their growth,
 * their cap and their reset, and an unknown strategy name must be refused. Backoff must run its
 * first retry at once and later ones only after the delay.
 */
package pl.edu.velvaro.rejestracje.core.utils

import java.util.concurrent.{CountDownLatch, TimeUnit}

import scala.concurrent.duration._

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import pl.edu.velvaro.rejestracje.core.utils.backoff.{Backoff, Strategy}

class BackoffTest {
  def config(s: String) = ConfigFactory.parseString(s)

  @Test def linearStrategyGrowsByUnitUpToMaxAndResets(): Unit = {
    val strategy = Strategy(config("strategy = linear, unit-delay = 100ms, max-delay = 250ms"))
    assertEquals(Seq(100.millis, 200.millis, 250.millis), Seq.fill(3)(strategy.next()))
    strategy.reset()
    assertEquals(100.millis, strategy.next())
  }

  @Test def exponentialStrategyDoublesAndNeverOverflows(): Unit = {
    val strategy = Strategy(config("strategy = exponential, unit-delay = 10ms, max-delay = 1h"))
    assertEquals(Seq(10.millis, 20.millis, 40.millis, 80.millis), Seq.fill(4)(strategy.next()))
    (5 to 40).foreach(_ => strategy.next())
    // This is the 41st call; unchecked doubling would give 10ms·2^40, about 1.1e19 ns, past Long's
    // range, so the cap must hold.
    assertEquals(1.hour, strategy.next())
  }

  @Test(expected = classOf[IllegalArgumentException])
  def unknownStrategyIsRefused(): Unit =
    Strategy(config("strategy = random, unit-delay = 1ms, max-delay = 1ms"))

  @Test def firstRetryRunsAtOnceAndLaterOnesAfterTheDelay(): Unit = {
    val system = ActorSystem("backoff")
    try {
      import system.dispatcher
      // Backoff needs the scheduler and dispatcher in implicit scope.
      implicit val scheduler = system.scheduler
      val backoff = new Backoff(config(
        "immediate-first-retry = true, strategy = linear, unit-delay = 300ms, max-delay = 1s"))
      var runs = 0
      // With immediate-first-retry the first run is synchronous, so no waiting is needed.
      backoff.backoff(runs += 1)
      assertEquals(1, runs)

      val later = new CountDownLatch(1)
      val start = System.nanoTime()
      backoff.backoff(later.countDown())
      assertTrue(later.await(5, TimeUnit.SECONDS))
      // The second run came no sooner than the first linear delay of 300ms.
      assertTrue((System.nanoTime() - start).nanos >= 300.millis)

      // After reset the next retry is immediate again, so runs reaches 2 without waiting.
      backoff.reset()
      backoff.backoff(runs += 1)
      assertEquals(2, runs)
    } finally system.terminate()
  }
}
