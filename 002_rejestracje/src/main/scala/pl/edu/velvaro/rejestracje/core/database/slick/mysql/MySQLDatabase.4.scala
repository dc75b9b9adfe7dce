package pl.edu.velvaro.rejestracje.core.database.slick.mysql

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.queries.SlickQueries
import pl.edu.velvaro.rejestracje.core.database.slick.{DatabaseBase, DatabaseProfile, Tables}
import pl.edu.velvaro.rejestracje.stats.StatsDTimerUtils

import scala.concurrent.Future

class MySQLDatabase extends Database
  with ColumnTypes
  with DatabaseBase
  with DatabaseProfile
  with SlickQueries
  with Tables {
  // profile's api imports:
  import profile.api._

  /**
   * Timer keys get a "mysql." prefix, e.g. name "getCourses" is reported as "mysql.getCourses".
   */
  override protected def logIt[T](name: String, future: Future[T]): Future[T] = StatsDTimerUtils.timeAsync(s"mysql.$name")(future)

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
        tablesWithRowsOfColumnsAndValues.keys.flatMap(anonfunInsertToTables1(tablesWithRowsOfColumnsAndValues))
      ).transactionally
    ).map(_ => Ack)

  def initializeTables(tablesWithRowsOfColumnsAndValues: Map[String, Seq[Map[String, String]]]): Future[Ack.type] = {
    // Inserting starts only after truncation completes. Tables mapped to an empty row list are
    // still emptied.
    truncateTables(tablesWithRowsOfColumnsAndValues.keySet)
      .flatMap(anonfunInitializeTables1(tablesWithRowsOfColumnsAndValues))
  }
}
