package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import com.github.nscala_time.time.Imports.DateTime

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.storage.SessionsStorage.Session

/**
 * Signed-in sessions. Each load fails with NoSuchElementException when no session matches.
 */
trait SessionsStorage {
  def loadSession(sessionId: String): Future[Session]

  def addSession(session: Session): Future[Ack]

  def removeSession(sessionId: String): Future[Ack]

  /** Only a session created after createdAfter matches. */
  def loadSessionFromToken(token: String, createdAfter: DateTime): Future[Session]

  def loadSessionFromCasTicket(casTicket: String): Future[Session]
}

object SessionsStorage {
  case class Session(sessionId: String, userId: UserId, casTicket: String, token: Option[String], createdOn: DateTime)
}
