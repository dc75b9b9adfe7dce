/*
 * Opens, looks up and closes user sessions kept in DataStorage, reducing stored Session records to
 * UserSession pairs of session id and user id. Sessions come from a CAS login or from an API token
 * loaded from Database, using fresh UUIDs, and are later found by id, token or CAS ticket.
 */
package pl.edu.velvaro.rejestracje.api.session

import java.util.UUID
import scala.concurrent.{ExecutionContext, Future}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.SessionsStorage.Session
import pl.edu.velvaro.rejestracje.core.time.Clock

case class UserSession(sessionId: String, userId: SimpleDataTypes.UserId)

class SessionManager(dataStorage: DataStorage, database: Database)(implicit executionContext: ExecutionContext) {
  def openSession(userId: SimpleDataTypes.UserId, casTicket: String): Future[(UserSession, String)] = {
    val sessionId = UUID.randomUUID().toString
    val token = UUID.randomUUID().toString
    // The session is stored before the pair is returned, so the caller gets the token only after
    // storage succeeds.
    dataStorage.addSession(Session(sessionId, userId, casTicket, Some(token), Clock.realNow)).map { _ =>
      (UserSession(sessionId, userId), token)
    }
  }

  def openSessionFromApiToken(apiToken: String): Future[UserSession] = {
    val sessionId = UUID.randomUUID().toString
    val token = UUID.randomUUID().toString
    database.loadApiToken(apiToken) flatMap { tokenObj =>
      // Here the fresh UUID fills the ticket slot and the loaded API token fills the token slot;
      // the fresh UUID is never returned.
      dataStorage.addSession(Session(sessionId, tokenObj.userId, token,
        Some(tokenObj.token), Clock.realNow)).map { _ =>
        UserSession(sessionId, tokenObj.userId)
      }
    }
  }

  def closeSession(sessionId: String): Future[Ack] =
    dataStorage.removeSession(sessionId)

  def authenticateSession(sessionId: String): Future[UserSession] =
    dataStorage.loadSession(sessionId).map { session =>
      UserSession(sessionId, session.userId)
    }

  def loadSessionFromToken(token: String): Future[UserSession] =
    // The time passed with the token is 60 seconds before now.
    dataStorage.loadSessionFromToken(token, Clock.realNow.minusSeconds(60)).map { session =>
      UserSession(session.sessionId, session.userId)
    }

  def loadSessionFromCasTicket(casTicket: String): Future[UserSession] =
    dataStorage.loadSessionFromCasTicket(casTicket).map { session =>
      UserSession(session.sessionId, session.userId)
    }
}
