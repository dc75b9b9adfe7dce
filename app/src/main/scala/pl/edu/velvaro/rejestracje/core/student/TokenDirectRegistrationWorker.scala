/*
 * A student's token action in a direct registration is turned into the direct runner's message and
 * asked of that runner, in an envelope keyed by the registration id and sent through the region.
 * The course-unit token costs of the registration are loaded first and attached to register and
 * exchange actions. The Ack, or the failure, is piped to self.
 */
package pl.edu.velvaro.rejestracje.core.student

import scala.concurrent.Future
import scala.concurrent.duration._

import akka.actor.ActorRef
import akka.pattern.{ask, pipe}
import akka.util.Timeout

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.RowTypes.CourseUnitTokens
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.token.DirectTokenRegistrationRunner
import pl.edu.velvaro.rejestracje.core.runner.token.DirectTokenRegistrationRunner._
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction._

/**
 * Hands one token action of a direct registration to the registration's runner, which grants it
 * at once or refuses it.
 */
class TokenDirectRegistrationWorker(
  userId: UserId,
  action: TokenRegistrationAction,
  origin: ActorRef,
  database: Database
) extends RegistrationWorker(origin) {
  import context.dispatcher

  /**
   * The runner has 30 seconds to reply, or the ask fails with a timeout and run fails.
   */
  implicit val timeout: Timeout = Timeout(30.seconds)

  run() pipeTo self

  def run(): Future[Ack] =
    database.loadCourseUnitsTokens(action.registrationId).flatMap { tokens =>
      // tokens maps a course unit to its token type and count. A unit with no entry gives None.
      def courseUnitTokens(courseUnitId: CourseUnitId) = tokens.get(courseUnitId).map {
        case (tokenTypeId, count) => CourseUnitTokens(count, courseUnitId, tokenTypeId)
      }
      val directAction: Option[Any] = action match {
        case WantRegister(_, key, _, courseLink) =>
          // A register action needs the unit's token entry: get throws NoSuchElementException when
          // it is missing, which fails run. Exchanges pass the Option on.
          Some(RegistrationAction(userId, key, courseUnitTokens(key.courseUnitId).get, courseLink, self))
        case WantExchange(_, source, target, _) =>
          Some(ExchangeAction(userId, source, target, courseUnitTokens(target.courseUnitId), None, self))
        case AbandonExchange(_, source, target) =>
          Some(AbandonAction(ExchangeAction(userId, source, target, courseUnitTokens(target.courseUnitId), None, self)))
        case WantUnregister(_, key) =>
          Some(UnRegistrationAction(userId, key, self))
        // Direct actions take effect at once, so there is no waiting request to abandon.
        case _: AbandonRegister | _: AbandonUnregister =>
          None
      }
      // When there is no message, the result is Ack without contacting the runner. mapTo fails the
      // result if the reply is anything other than Ack.
      directAction.fold(Future.successful[Ack](Ack)) { message =>
        (DirectTokenRegistrationRunner.getRegion()(context.system) ? MessageEnvelope(action.registrationId, message)).mapTo[Ack]
      }
    }
}
