package pl.edu.velvaro.rejestracje.core.database

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

import com.timgroup.statsd.NoOpStatsDClient
import com.typesafe.config.ConfigFactory

import pl.edu.velvaro.rejestracje.core.database.slick.mysql.MySQLDatabase

/**
 * The program's MySQLDatabase on the test database that scripts/test.sh creates (name from
 * REJESTRACJE_TEST_DB), and rows written through its own initializeTables.
 */
object TestDatabase {
  val name: String = sys.env.getOrElse("REJESTRACJE_TEST_DB", "rejestracje_test")

  lazy val database: MySQLDatabase = connect(name)

  /**
   * The settings' university database pointed at the named one; the program started by the tests
   * (TestProgram) has a database of its own.
   */
  def connect(name: String): MySQLDatabase = {
    System.setProperty("registrations.mysqldb.url", s"jdbc:mariadb://localhost:3306/$name")
    ConfigFactory.invalidateCaches()
    new MySQLDatabase()(ExecutionContext.global, new NoOpStatsDClient)
  }

  def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  /** Rows given as space-separated values under a header of column names; "-" leaves NULL. */
  def table(name: String, header: String, rows: String*): (String, Seq[Map[String, String]]) =
    name -> rows.map(row => header.split(" ").zip(row.split(" ")).filter(_._2 != "-").toMap)

  /** Empties the tables given, then inserts their rows. */
  def load(tables: (String, Seq[Map[String, String]])*): Unit =
    await(database.initializeTables(tables.toMap))

  def failure(future: Future[_]): Throwable =
    await(future.failed)
}
