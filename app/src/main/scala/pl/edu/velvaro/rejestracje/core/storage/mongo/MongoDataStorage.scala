/*
 * Opens a MongoDB connection from configuration and mixes the storage traits into one DataStorage,
 * with MongoDataStorageBase giving them the databases and helpers. Each operation here runs inside
 * wrap, which times the future under a StatsD key and logs failures. The driver, connection and
 * databases are lazy, so nothing connects until db or adminDb is first read.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import akka.actor.ActorSystem
import akka.event.{Logging, LoggingAdapter}
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.stats.StatsDTimerUtils.timeAsync
import reactivemongo.api._
import reactivemongo.bson.BSONDocument
import reactivemongo.core.commands.DropDatabase
import reactivemongo.core.nodeset.Authenticate

import scala.collection.convert.decorateAll._
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Try}

trait MongoDataStorageBase {
  def db: DefaultDB
  def adminDb: DefaultDB
  implicit def executionContext: ExecutionContext
  implicit def statsd: StatsDClient
  implicit def log: LoggingAdapter
  def wrap[T](name: String)(future: Future[T]): Future[T]
}

class MongoDataStorage(config: Config)(implicit system: ActorSystem, val executionContext: ExecutionContext, val statsd: StatsDClient)
  extends DataStorage
  with MongoDataStorageBase
  with MongoAdminStorage
  with MongoExamRegistrationsStorage
  with MongoPreferencesStorage
  with MongoRegistrationStatesStorage
  with MongoSessionsStorage
  with MongoTokenRegistrationsStorage
  with MongoStorageUtils
  with SchemaMutations {

  lazy val log: LoggingAdapter = Logging(system, getClass)

  /**
   * andThen only observes, so the returned future keeps the original success or failure and
   * callers still see the error.
   */
  def logFailedFuture[T](message: String)(future: Future[T]): Future[T] = {
    future.andThen {
      case Failure(e) => log.debug(s"$message: $e")
    }
  }

  /**
   * For name "init", the timer key is "mongodb.init" and a failure logs "MongoDB operation failed:
   * init".
   */
  override def wrap[T](name: String)(future: Future[T]): Future[T] =
    logFailedFuture(s"MongoDB operation failed: $name")(timeAsync(s"mongodb.$name")(future))

  lazy val nodes: mutable.Buffer[String] = config.getStringList("nodes").asScala
  lazy val name: String = config.getString("name")
  /**
   * A missing "auth" section, user or password throws inside Try and yields None, so the
   * connection is made with no credentials. When all are present, they authenticate against the
   * admin database.
   */
  lazy val authenticate: Option[Authenticate] = Try {
    val authConfig = config.getConfig("auth")
    Authenticate("admin", authConfig.getString("user"), authConfig.getString("password"))
  }.toOption
  lazy val driver = MongoDriver(system)
  lazy val connection = driver.connection(
    nodes, authentications = authenticate.toSeq, name = Some("mongoDB"))

  lazy val db: DefaultDB = connection(name)
  lazy val adminDb: DefaultDB = connection("admin")

  def init(): Future[Ack.type] = wrap("init") {
    updateSchema()
  }

  /**
   * The eight removals start before wrap and run concurrently. Future.sequence fails if any one
   * fails, but the others are not undone.
   */
  def clearAll(): Future[Ack.type] = {
    val f1 = studentExamRegistrationsColl.remove(BSONDocument.empty)
    val f2 = examRegistrationStatsColl.remove(BSONDocument.empty)
    val f3 = studentPreferencesColl.remove(BSONDocument.empty)
    val f4 = examRegistrationStatesColl.remove(BSONDocument.empty)
    val f5 = tokenRegistrationStatesColl.remove(BSONDocument.empty)
    val f6 = sessionsColl.remove(BSONDocument.empty)
    val f7 = studentTokenRegistrationsColl.remove(BSONDocument.empty)
    val f8 = tokenRegistrationStatsColl.remove(BSONDocument.empty)
    wrap("clearAll") {
      Future.sequence(Seq(f1, f2, f3, f4, f5, f6, f7, f8)).map(_ => Ack)
    }
  }

  /**
   * Drops only the database named by "name", not adminDb.
   */
  def dropDatabase(): Future[Ack.type] =
    wrap("dropDatabase") {
      db.command(new DropDatabase()).map(_ => Ack)
    }
}
