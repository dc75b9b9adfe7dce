/*
 * Messages that ask for a student by user id, carry a student ActorRef, and request logout of a
 * user session.
 */
package pl.edu.velvaro.rejestracje.core

import akka.actor.ActorRef

import pl.edu.velvaro.rejestracje.api.session.UserSession
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

object StudentsManager {
  case class GetStudent(userId: UserId)

  case class ReturnStudent(student: ActorRef)

  case class LogoutRequest(userSession: UserSession)
}
