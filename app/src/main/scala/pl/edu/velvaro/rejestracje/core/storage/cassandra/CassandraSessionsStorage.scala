/*
 * Keeps login sessions in a Cassandra table through the phantom DSL and serves them behind the
 * SessionsStorage interface. Each storage method wraps one query of ConcreteSessions in logIt and
 * turns the row into SessionsStorage.Session through the companion's implicit view. The companion
 * maps between domain and row shapes and declares the table: sessionId is the partition key,
 * casTicket and toky have secondary indexes, and createdOn clusters rows newest first.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import com.datastax.driver.core.ResultSet
import com.github.nscala_time.time.Imports.DateTime
import com.websudos.phantom.dsl._
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.storage.SessionsStorage

import scala.concurrent.Future

trait CassandraSessionsStorage extends SessionsStorage {
  // The self-type requires mixing with CassandraDataStorageBase, which supplies db and logIt.
  self: CassandraDataStorageBase =>

  import SessionsStorage._
  import CassandraSessionsStorage.cassandraSessionToSession

  val table = db.sessions_table
  /**
   * The row Session returned by the table becomes SessionsStorage.Session through the imported
   * implicit cassandraSessionToSession.
   */
  override def loadSession(sessionId: String): Future[Session] =
    logIt("loadSession") {
      // Calling .get on None throws NoSuchElementException inside map, so an unknown id gives a
      // failed future rather than an empty result.
      table.getSessionById(sessionId).map(_.get)
    }

  override def addSession(sessionObject: Session): Future[Ack.type] =
    logIt("addSession") {
      table.insertSession(sessionObject).map(_ => Ack)
    }

  override def removeSession(sessionId: String): Future[Ack.type] =
    logIt("removeSession") {
      table.deleteSession(sessionId).map(_ => Ack)
    }

  override def loadSessionFromToken(token: String, createdAfter: DateTime): Future[Session] =
    logIt("loadSessionFromToken") {
      // The match needs createdOn strictly later than createdAfter: a row created exactly at
      // createdAfter is not found.
      table.getSessionByToken(token, createdAfter).map(_.get)
    }

  override def loadSessionFromCasTicket(casTicket: String): Future[Session] =
    logIt("loadSessionFromCasTicket") {
      table.getSessionByCasTicket(casTicket).map(_.get)
    }
}
object CassandraSessionsStorage {

  case class Session(sessionId: String,
                     userId: Long,
                     casTicket: String,
                     tokenValue: String,
                     createdOn: DateTime)

  // The empty string of a missing token reads back as None
  implicit def cassandraSessionToSession(sessionRow: Session): SessionsStorage.Session =
    SessionsStorage.Session(sessionRow.sessionId,
      UserId(sessionRow.userId),
      sessionRow.casTicket,
      Option(sessionRow.tokenValue).filter(_.nonEmpty),
      sessionRow.createdOn)

  // A missing token is stored as an empty string
  implicit def sessionToCassandraSession(sessionObject: SessionsStorage.Session): Session =
    Session(sessionObject.sessionId,
      sessionObject.userId.value,
      sessionObject.casTicket,
      sessionObject.token.getOrElse(""),
      sessionObject.createdOn)

  class Sessions extends CassandraTable[ConcreteSessions, Session] {

    /**
     * Column reads follow the case class field order, so reordering fields means reordering these
     * reads too.
     */
    override def fromRow(r: Row): Session =
      Session(
        sessionId(r),
        userId(r),
        casTicket(r),
        toky(r),
        createdOn(r)
      )

    object sessionId extends StringColumn(this) with PartitionKey[String]

    object userId extends LongColumn(this)

    object casTicket extends StringColumn(this) with Index[String]

    // Holds the session's token value
    object toky extends StringColumn(this) with Index[String]

    /**
     * Within one sessionId partition, rows differing only in createdOn are kept apart and read
     * newest first.
     */
    object createdOn extends DateTimeColumn(this) with ClusteringOrder[DateTime] with Descending
  }

  abstract class ConcreteSessions extends Sessions with RootConnector {

    def getSessionById(sessionId: String): Future[Option[Session]] =
      select.where(_.sessionId eqs sessionId).one()

    def getSessionByToken(token: String, createdAfter: DateTime): Future[Option[Session]] =
      // allowFiltering lets Cassandra run the createdOn range alongside the secondary-index
      // equality on toky.
      select.where(_.toky eqs token).and(_.createdOn gt createdAfter).allowFiltering().one()

    def getSessionByCasTicket(casTicket: String): Future[Option[Session]] =
      select.where(_.casTicket eqs casTicket).one()

    def insertSession(sessionObject: SessionsStorage.Session): Future[ResultSet] =
      insert
        .value(_.sessionId, sessionObject.sessionId)
        .value(_.userId, sessionObject.userId.value)
        .value(_.casTicket, sessionObject.casTicket)
        .value(_.toky, sessionObject.token.getOrElse(""))
        .value(_.createdOn, sessionObject.createdOn)
        .future()

    def deleteSession(sessionId: String): Future[ResultSet] =
      // Deleting by partition key alone removes every row for that id, whatever its createdOn.
      delete.where(_.sessionId eqs sessionId).future()
  }

}
