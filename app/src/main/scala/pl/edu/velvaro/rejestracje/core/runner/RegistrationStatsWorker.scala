/*
 * Clears stored stats once when the actor starts, retrying five seconds after a failure, and then
 * runs collection rounds until it stops. Each round pipes the subclass's collection future back to
 * the actor, schedules a CollectStats tick five seconds later and swaps behaviour, so the next
 * round starts only once both the tick and the result have arrived. Each result is timed to StatsD
 * under the prefix's success or failure key, and GetStats is answered in every state.
 */
package pl.edu.velvaro.rejestracje.core.runner

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Status}
import akka.pattern.pipe
import com.timgroup.statsd.StatsDClient

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.runner.RegistrationStatsWorker._
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.stats.Timer

object RegistrationStatsWorker {
  private[RegistrationStatsWorker] object ClearStats
  private[RegistrationStatsWorker] object CollectStats

  case class GetStats(registrationId: String)
}

abstract class RegistrationStatsWorker(prefix: String, dataStorage: DataStorage, statsd: StatsDClient)
  extends Actor with ActorLogging {
  import context.dispatcher

  /**
   * Holds the pending scheduled message, so postStop can cancel it; it is reset to None when that
   * message arrives.
   */
  var cancel: Option[Cancellable] = None

  override def postStop(): Unit = {
    cancel.map(_.cancel())
    super.postStop()
  }

  /**
   * Startup phase: the clear's Ack starts the first round, and a clear failure schedules another
   * ClearStats.
   */
  def receive: PartialFunction[Any, Unit] = {
    case ClearStats =>
      cancel = None
      clearStats()

    case Ack => collectStats()

    case Status.Failure(e) =>
      log.error(e, "Clearing failure")
      cancel = Some(context.system.scheduler
        .scheduleOnce(5.seconds, self, ClearStats))

    case GetStats(registrationId) =>
      sendStats(sender())
  }

  /**
   * Waits for both the tick and the result; whichever arrives first picks the behaviour that waits
   * for the other.
   */
  def receiveBoth(timer: Timer): Receive = {
    case CollectStats =>
      cancel = None
      context.become(receiveAck(timer))

    case Ack =>
      statsd.time(s"$prefix.stats.success", timer.getMillis)
      context.become(receiveCollectStats)

    case Status.Failure(e) =>
      log.error(e, "Collection failure")
      statsd.time(s"$prefix.stats.failure", timer.getMillis)

      context.become(receiveCollectStats)

    case GetStats(registrationId) =>
      sendStats(sender())
  }

  /**
   * A failed round still starts the next one.
   */
  def receiveAck(timer: Timer): Receive = {
    case Ack =>
      statsd.time(s"$prefix.stats.success", timer.getMillis)
      collectStats()

    case Status.Failure(e) =>
      log.error(e, "Collection failure")
      statsd.time(s"$prefix.stats.failure", timer.getMillis)

      collectStats()

    case GetStats(registrationId) =>
      sendStats(sender())
  }

  def receiveCollectStats: Receive = {
    case CollectStats =>
      cancel = None
      collectStats()

    case GetStats(registrationId) =>
      sendStats(sender())
  }

  def clearStats(): Future[Ack] = {
    doClearStats() pipeTo self
  }

  def collectStats(): Unit = {
    doCollectStats() pipeTo self

    cancel = Some(context.system.scheduler
      .scheduleOnce(5.seconds, self, CollectStats))
    context.become(receiveBoth(Timer()))
  }

  def doClearStats(): Future[Ack]
  def doCollectStats(): Future[Ack]
  def sendStats(sender: ActorRef)(implicit executionContext: ExecutionContext): Unit

  // Runs during construction, so clearing begins as soon as the actor is created.
  clearStats()
  log.info(s"__________: ${self.path}")
}
