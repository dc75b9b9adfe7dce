/*
 * Delivers messages to receivers at requested times, handing each delivery to a Repeater. Requests
 * less than a second away get their own timer. Later ones wait in a time-sorted map, which a
 * one-second Tick drains up to now plus one second. The Tick chain runs only while that map is
 * non-empty.
 */
package pl.edu.velvaro.rejestracje.core.time

import java.util.concurrent.TimeUnit

import akka.actor._
import akka.util.Timeout
import com.github.nscala_time.time.Imports._
import pl.edu.velvaro.rejestracje.core.utils.Repeater
import scala.concurrent.duration._
import scala.collection.immutable.SortedMap

object Scheduler {
  case class ScheduleData(receiver: ActorRef, message: Any)
  case class ScheduleOn(when: DateTime, data: ScheduleData)

  private[Scheduler] case object Tick
}

class Scheduler(clock: Clock) extends Actor {
  import Scheduler._

  implicit val timeout: Timeout = new Timeout(scala.concurrent.duration.Duration(3, TimeUnit.SECONDS))
  val DIRECT_SCHEDULE_TRESHOLD_MILLIS = 1000L

  /**
   * Entries with the same instant share one list, newest first.
   */
  var scheduled: SortedMap[DateTime, List[ScheduleData]] = SortedMap()
  val repeater = new Repeater()(context.dispatcher)

  def receive = {
    case ScheduleOn(when, data) =>
      dispatch(clock.now, when, data)

    case Tick =>
      // hand over everything due before the next tick and keep the rest queued
      val now = clock.now
      val pivot = now.plus(DIRECT_SCHEDULE_TRESHOLD_MILLIS)
      for ((when, datas) <- scheduled.until(pivot))
        for (data <- datas)
          dispatch(now, when, data)
      scheduled = scheduled.from(pivot)

      if (scheduled.nonEmpty)
        scheduleTick()
  }

  def scheduleTick() =
    context.system.scheduler.scheduleOnce(DIRECT_SCHEDULE_TRESHOLD_MILLIS.millis, self, Tick)(context.dispatcher, self)

  // Overdue messages go out at once, near ones get their own timer, distant ones wait for a tick.
  def dispatch(now: DateTime, when: DateTime, data: ScheduleData) = if (when < now) {
    repeater.retry(data.receiver, data.message)
  } else {
    // With when 400 ms after now, delta is 400 and a direct timer fires; with when 2000 ms ahead,
    // the entry is queued for a Tick.
    val delta = new Interval(now, when).toDurationMillis

    if (delta < DIRECT_SCHEDULE_TRESHOLD_MILLIS) {
      context.system.scheduler.scheduleOnce(delta.millis) {
        repeater.retry(data.receiver, data.message)
      }(context.dispatcher)
    } else {
      // Only an insert into an empty map starts a Tick, which keeps a single chain alive.
      if (scheduled.isEmpty) scheduleTick()
      scheduled += when -> (data :: scheduled.getOrElse(when, Nil))
    }
  }
}
