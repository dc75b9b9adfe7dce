package pl.edu.velvaro.rejestracje.core.student

import akka.actor.{Actor, ActorLogging, ActorRef, Status}

import pl.edu.velvaro.rejestracje.core.Common
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.RegistrationStateBase

import scala.concurrent.Future

// Worker that attempts to perform a registration action and notifies the
// caller whether it was successful or not.
abstract class RegistrationWorker(origin: ActorRef)
  extends Actor
  with ActorLogging {

  def receive: Receive = {
    case res =>
      // The result is sent to the caller before it is inspected, so even unexpected failures reach
      // the caller.
      origin ! res
      res match {
        case Common.Ack =>
        case Status.Failure(exception) => exception match {
          // Registration rejections are expected outcomes, so they are only passed to the caller
          // and never logged as errors.
          case _: RegistrationWorker.Exceptions.RegistrationException =>
          case _ => log.error(exception, "Unexpected error")
        }
      }
      // The worker handles exactly one result and then stops, so any later message is never seen
      // by this instance.
      context.stop(self)
  }

  def run(): Future[Common.Ack]
}

object RegistrationWorker {
  import Exceptions._

  /**
   * The capabilities of a micro round that is still open to requests.
   */
  def openCapabilities[C](state: RegistrationStateBase[C]): C =
    state.capabilities.filter(_ => state.state == RegistrationState.MicroRound && !state.isDirty)
      .getOrElse(throw MicroRoundInactiveException())

  /**
   * Fails when the registration's state changed while the request was being checked.
   */
  def checkVersion(checked: RegistrationStateBase[_], current: RegistrationStateBase[_]): Unit =
    if (current.version != checked.version) throw VersionException()

  /**
   * The wish put at the given place among the other wishes, which keep their order, within the
   * preferences limit.
   */
  def withPreference[T](wishes: Seq[T], wish: T, priority: Int, limit: Option[Int]): Seq[T] = {
    val others = wishes.filterNot(_ == wish)
    if (priority < 0 || priority > others.size) throw PreferencePriorityException(others.size)
    for (l <- limit if others.size >= l) throw PreferenceLimitException(l)
    (others.take(priority) :+ wish) ++ others.drop(priority)
  }

  object Exceptions {

    /**
     * Sealed, so every expected rejection type is declared in this file.
     */
    sealed trait RegistrationException
    case class MicroRoundInactiveException() extends
      Exception("Micro round not active") with RegistrationException
    case class VersionException() extends
      Exception("Version has changed") with RegistrationException
    case class AlreadyRegisteredException() extends
      Exception("Already registered") with RegistrationException
    case class NotRegisteredException() extends
      Exception("Not registered") with RegistrationException
    case class RegistrationDisabledException() extends
      Exception("Registration is disabled") with RegistrationException
    case class UnregistrationDisabledException() extends
      Exception("Unregistration is disabled") with RegistrationException
    case class ExchangeDisabledException() extends
      Exception("Exchange is disabled") with RegistrationException
    case class PreferencePriorityException(max: Int) extends
      Exception(s"Preference priority must be in [0, $max]")
        with RegistrationException
    case class PreferenceLimitException(limit: Int) extends
      Exception(s"Preference limit is $limit") with RegistrationException
  }

}
