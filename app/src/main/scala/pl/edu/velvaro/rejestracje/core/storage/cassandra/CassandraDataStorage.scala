package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

import akka.actor.ActorSystem
import akka.event.{Logging, LoggingAdapter}
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.stats.StatsDTimerUtils.timeAsync

trait CassandraDataStorageBase {
  def db: CassandraDatabase
  implicit def executionContext: ExecutionContext
  def logIt[T](name: String)(future: Future[T]): Future[T]
}

/**
 * The storage in Cassandra, in the keyspace its settings name.
 */
class CassandraDataStorage(config: Config)(implicit system: ActorSystem, val executionContext: ExecutionContext, val statsd: StatsDClient)
  extends DataStorage
  with CassandraDataStorageBase
  with CassandraAdminStorage
  with CassandraExamRegistrationsStorage
  with CassandraPreferencesStorage
  with CassandraRegistrationStatesStorage
  with CassandraSessionsStorage
  with CassandraTokenRegistrationsStorage
  with CassandraStorageUtils {

  lazy val log: LoggingAdapter = Logging(system, getClass)

  lazy val db: CassandraDatabase = new CassandraDatabase(config.getString("keyspace"))

  /**
   * Every storage call is timed under "cassandra.<name>"; a failure is logged at debug level and
   * passed on unchanged.
   */
  def logIt[T](name: String)(future: Future[T]): Future[T] =
    timeAsync(s"cassandra.$name")(future).andThen {
      case Failure(e) => log.debug(s"Cassandra operation failed: $name: $e")
    }

  /** Creates the tables that do not exist yet. */
  def init(): Future[Ack.type] = logIt("init") {
    Future.sequence(db.tables.map(_.create.ifNotExists().future()(db.keySpace))).map(_ => Ack)
  }

  /** Empties every table but the admin values. */
  def clearAll(): Future[Ack.type] = logIt("clearAll") {
    Future.sequence(db.registrationTables.map(_.truncate().future()(db.keySpace))).map(_ => Ack)
  }

  /** Empties every table, the admin values too; the tables stay. */
  def dropDatabase(): Future[Ack.type] = logIt("dropDatabase") {
    Future.sequence(db.tables.map(_.truncate().future()(db.keySpace))).map(_ => Ack)
  }
}
