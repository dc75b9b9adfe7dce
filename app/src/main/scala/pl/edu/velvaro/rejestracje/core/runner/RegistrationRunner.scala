package pl.edu.velvaro.rejestracje.core.runner

import scala.concurrent.Future

import akka.actor.{Actor, ActorLogging, ActorRef, Props, Stash}
import akka.pattern.pipe
import com.github.nscala_time.time.Imports._

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.RegistrationStateBase
import pl.edu.velvaro.rejestracje.core.time.{Clock, Scheduler}
import pl.edu.velvaro.rejestracje.core.utils.Utils.ActorBackoff
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

object RegistrationRunner {
  /**
   * Sent to the runner by the Scheduler when its current phase ends; version tells stale
   * wake-ups apart.
   */
  case class WakeUp(version: Int)

  /**
   * Makes the runner start over from its stored state, as after a restart.
   */
  case object Reboot
}

/**
 * Moves one registration through its phases: undefined, pending, micro rounds with micro breaks
 * between them, suspended between rounds, finished. A micro round lets students file requests;
 * when it ends (isDirty until then) the requests are processed, the micro break follows and the
 * stored requests are migrated. Each micro round opens a new epoch; every change of the state
 * raises its version and is flushed to storage, so a restarted runner resumes from it.
 */
abstract class RegistrationRunner[C](scheduler: ActorRef, actorLookup: ActorLookup, clock: Clock)
  extends Actor with ActorLogging with Stash with ActorBackoff {

  import RegistrationRunner._
  import context.dispatcher

  implicit val backoff: Backoff

  var registrationState: RegistrationStateBase[C] =
    RegistrationStateBase[C](UndefinedRegistration, None, None, None, isDirty = false, 0, 0)

  def loadState(): Future[RegistrationStateBase[C]]
  def flushState(): Future[Ack]
  def onStateChange(): Unit
  def migrateThen(next: => Unit): Unit
  def loadDataThen(next: => Unit): Unit

  def allUndefined(): Boolean
  def allPending(when: DateTime): Boolean
  def allFinished(when: DateTime): Boolean
  def anyActive(when: DateTime): Boolean
  def nextStart(when: DateTime): Option[DateTime]
  def previousEnd(when: DateTime): Option[DateTime]
  def microRoundLength(when: DateTime): Duration
  def microBreakLength(when: DateTime): Duration
  def registrationStateAfterMicroRound(microBreakStart: DateTime, microBreakEnd: DateTime): RegistrationState
  def microRoundCapabilities(when: DateTime): C

  def onStartMicroRound(): Unit
  def onContinueMicroRound(): Unit
  def onStopMicroRound(): Unit
  def onFinalizeMicroRound(): Unit
  def processRegistrationsThen(next: => Unit): Unit

  def statsWorkerProps(): Props

  override def preStart(): Unit = {
    super.preStart()
    context.actorOf(statsWorkerProps(), "stats")
  }

  def receive: Receive = {
    case WakeUp(version) =>
      sender() ! Ack
      if (version == registrationState.version) loadDataThen(update())
    case Reboot =>
      reboot()
  }

  /**
   * Starts over from the stored state. An interrupted micro round is resumed, or processed when
   * its time is over; cleanup would refuse to run while one is active.
   */
  def reboot(): Unit = actorBackoff("Load state", () => loadState().pipeTo(self)(self)) {
    case state: RegistrationStateBase[C @unchecked] =>
      registrationState = state
      if (state.state == MicroRound) loadDataThen(update())
      else migrateThen(loadDataThen(update()))
  }

  /**
   * Takes the registration to the phase it should be in now.
   */
  def update(): Unit = {
    val now = clock.now
    registrationState.state match {
      case MicroRound | MicroBreak if registrationState.end.exists(now < _) =>
        wakeUpAtEnd()
      case MicroRound =>
        stopMicroRound()
      case state if anyActive(now) =>
        startMicroRound(now, continue = state == MicroBreak)
      case _ =>
        val (state, start, end) = phaseAt(now)
        if ((state, start, end) != ((registrationState.state, registrationState.start, registrationState.end)))
          changeState(registrationState.copy(state = state, start = start, end = end, capabilities = None))(wakeUpAtEnd())
        else
          wakeUpAtEnd()
    }
  }

  /**
   * The phase outside micro rounds: between start and end, either of which may be unknown.
   */
  def phaseAt(now: DateTime): (RegistrationState, Option[DateTime], Option[DateTime]) =
    if (allUndefined()) (UndefinedRegistration, None, None)
    else if (allFinished(now)) (FinishedRegistration, previousEnd(now), None)
    else if (allPending(now)) (PendingRegistration, None, nextStart(now))
    else (SuspendedRegistration, previousEnd(now), nextStart(now))

  def startMicroRound(now: DateTime, continue: Boolean): Unit = {
    val capabilities = microRoundCapabilities(now)
    val end = now + microRoundLength(now)
    if (continue) onContinueMicroRound() else onStartMicroRound()
    changeState(RegistrationStateBase(MicroRound, Some(now), Some(end), Some(capabilities),
      isDirty = false, registrationState.epoch + 1, registrationState.version))(wakeUpAtEnd())
  }

  /**
   * Closes the micro round to requests (isDirty) before they are processed.
   */
  def stopMicroRound(): Unit = {
    onStopMicroRound()
    changeState(registrationState.copy(isDirty = true)) {
      processRegistrationsThen(finalizeMicroRound())
    }
  }

  def finalizeMicroRound(): Unit = {
    val breakStart = clock.now
    val breakEnd = breakStart + microBreakLength(breakStart)
    val next: RegistrationStateBase[C] = registrationStateAfterMicroRound(breakStart, breakEnd) match {
      case MicroBreak =>
        registrationState.copy(state = MicroBreak, start = Some(breakStart), end = Some(breakEnd), isDirty = false)
      case _ =>
        val (state, start, end) = phaseAt(breakEnd)
        registrationState.copy(state = state, start = start, end = end, capabilities = None, isDirty = false)
    }
    onFinalizeMicroRound()
    changeState(next)(migrateThen(wakeUpAtEnd()))
  }

  /**
   * Stores the new state under the next version, tells about it, then goes on.
   */
  def changeState(state: RegistrationStateBase[C])(next: => Unit): Unit = {
    registrationState = state.copy(version = registrationState.version + 1)
    log.info(s"State ${registrationState.state} from ${registrationState.start} to ${registrationState.end}")
    actorBackoff("Flush state", () => flushState().pipeTo(self)(self)) {
      case Ack =>
        onStateChange()
        next
    }
  }

  def wakeUpAtEnd(): Unit =
    for (end <- registrationState.end)
      scheduler ! Scheduler.ScheduleOn(end, Scheduler.ScheduleData(self, WakeUp(registrationState.version)))
}
