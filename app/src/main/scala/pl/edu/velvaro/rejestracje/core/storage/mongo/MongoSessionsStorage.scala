/*
 * Keeps login sessions in one collection keyed by session id, and finds them by id, by casTicket,
 * or by token among sessions created after a given time. Every lookup goes through findSession, so
 * each returns either a full Session or a failed Future.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import com.github.nscala_time.time.Imports.DateTime
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.storage.SessionsStorage
import pl.edu.velvaro.rejestracje.core.storage.SessionsStorage.Session
import reactivemongo.api.collections.default.BSONCollectionProducer
import reactivemongo.bson.{BSONDateTime, BSONDocument}

import scala.concurrent.Future

/**
 * One document per session, the session id as its _id; a session without a token has no token
 * field.
 */
trait MongoSessionsStorage extends SessionsStorage {
  self: MongoDataStorageBase =>

  val sessionsColl = db("sessions")

  def loadSession(sessionId: String): Future[Session] =
    wrap("loadSession")(findSession(BSONDocument("_id" → sessionId)))

  def addSession(session: Session): Future[Ack.type] =
    wrap("addSession") {
      // This is an insert, not an upsert: a second session with an existing id breaks the unique
      // _id and fails the Future.
      sessionsColl.insert(BSONDocument(
        "_id" → session.sessionId,
        "userId" → session.userId.value,
        "casTicket" → session.casTicket,
        "token" → session.token,
        "createdOn" → BSONDateTime(session.createdOn.getMillis)
      )).map(_ ⇒ Ack)
    }

  def removeSession(sessionId: String): Future[Ack.type] =
    wrap("removeSession") {
      sessionsColl.remove(BSONDocument("_id" → sessionId)).map(_ ⇒ Ack)
    }

  def loadSessionFromToken(token: String, createdAfter: DateTime): Future[Session] =
    wrap("loadSessionFromToken") {
      // $gt makes the cutoff exclusive, so a session created exactly at createdAfter is not found;
      // if several sessions match, one returns just one of them.
      findSession(BSONDocument(
        "token" → token,
        "createdOn" → BSONDocument("$gt" → BSONDateTime(createdAfter.getMillis))
      ))
    }

  def loadSessionFromCasTicket(casTicket: String): Future[Session] =
    wrap("loadSessionFromCasTicket")(findSession(BSONDocument("casTicket" → casTicket)))

  /**
   * No matching document fails the Future with NoSuchElementException.
   */
  def findSession(query: BSONDocument): Future[Session] =
    sessionsColl.find(query).one[BSONDocument].map { found ⇒
      // Only token may be absent; every other field is required.
      val doc = found.get
      Session(
        doc.getAs[String]("_id").get,
        UserId(doc.getAs[Long]("userId").get),
        doc.getAs[String]("casTicket").get,
        doc.getAs[String]("token"),
        new DateTime(doc.getAs[BSONDateTime]("createdOn").get.value)
      )
    }
}
