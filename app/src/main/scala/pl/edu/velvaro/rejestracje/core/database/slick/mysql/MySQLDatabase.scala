package pl.edu.velvaro.rejestracje.core.database.slick.mysql

import scala.concurrent.{ExecutionContext, Future}

import com.timgroup.statsd.StatsDClient
import slick.driver.{JdbcProfile, MySQLDriver}
import slick.jdbc.{SetParameter, SQLActionBuilder}

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.slick.{
  DatabaseBase, DatabaseProfile, Tables
}
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.queries.SlickQueries
import pl.edu.velvaro.rejestracje.stats.StatsDTimerUtils

/**
 * Binds the mixed-in Slick tables, column types and queries to the MySQL driver. Where members
 * clash, later traits override earlier ones.
 */
class MySQLDatabase(implicit val executionContext: ExecutionContext,
                    statsd: StatsDClient)
  extends Database
  with ColumnTypes with DatabaseBase with DatabaseProfile
  with SlickQueries with Tables {

  /**
   * Lazy because mixed-in traits initialize before this class body, so a plain val would still be
   * null if they read it then.
   */
  lazy val profile: JdbcProfile = MySQLDriver.profile
  // profile's api imports:
  import profile.api._

  /** Connection settings come from the "registrations.mysqldb" config entry. */
  val db = slick.jdbc.JdbcBackend.Database.forConfig("registrations.mysqldb")

  /**
   * Timer keys get a "mysql." prefix, e.g. name "getCourses" is reported as "mysql.getCourses".
   */
  override def logIt[T](name: String)(future: Future[T]): Future[T] =
    StatsDTimerUtils.timeAsync(s"mysql.$name")(future)

  /**
   * The #$ form splices each name into the SQL text instead of binding it, so every entry must be
   * a bare table identifier.
   */
  def truncateTables(tables: Set[String]): Future[Ack.type] = {
    db.run(
      DBIO.sequence(
        tables.toSeq.map(table =>
          sqlu"truncate #$table"
        )
      ).transactionally
    ).map(_ => Ack)
  }

  def insertToTables(tablesWithRowsOfColumnsAndValues: Map[String, Seq[Map[String, String]]]): Future[Ack.type] =
    db.run(
      DBIO.sequence(
        tablesWithRowsOfColumnsAndValues.keys.flatMap(rowInserts(tablesWithRowsOfColumnsAndValues))
      ).transactionally
    ).map(_ => Ack)

  def initializeTables(tablesWithRowsOfColumnsAndValues: Map[String, Seq[Map[String, String]]]): Future[Ack.type] = {
    // Inserting starts only after truncation completes. Tables mapped to an empty row list are
    // still emptied.
    truncateTables(tablesWithRowsOfColumnsAndValues.keySet)
      .flatMap(insertAfterTruncation(tablesWithRowsOfColumnsAndValues))
  }

  /**
   * One insert per row of the table; table and column names are spliced in like the table names
   * above, and the values are bound as parameters.
   */
  protected def rowInserts(
    tablesWithRowsOfColumnsAndValues: Map[String, Seq[Map[String, String]]]
  )(table: String): Seq[DBIO[Int]] =
    tablesWithRowsOfColumnsAndValues(table).map { row =>
      val (columns, values) = row.toSeq.unzip
      SQLActionBuilder(
        Seq(s"insert into $table (${columns.mkString(", ")}) values (${values.map(_ => "?").mkString(", ")})"),
        SetParameter[Unit]((_, parameters) => values.foreach(parameters.setString))
      ).asUpdate
    }

  protected def insertAfterTruncation(
    tablesWithRowsOfColumnsAndValues: Map[String, Seq[Map[String, String]]]
  )(truncated: Ack.type): Future[Ack.type] =
    insertToTables(tablesWithRowsOfColumnsAndValues)
}
