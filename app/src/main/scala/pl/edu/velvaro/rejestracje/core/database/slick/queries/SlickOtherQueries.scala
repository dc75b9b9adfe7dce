/*
 * Loads API tokens, faculties and migration and administrator facts, and builds change-log writes
 * that other query traits compose into their transactions.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import org.joda.time.DateTime

import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

trait SlickOtherQueries {
  this: DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>

  import profile.api._

  def loadApiToken(token: String): Future[ApiToken] = logIt("loadApiToken") {
    db.run(apiTokens.filter(_.token === token.bind).result.head)
  }

  def loadFaculty(facultyId: FacultyId): Future[Faculty] = logIt("loadFaculty") {
    db.run(faculties.filter(_.id === facultyId.bind).result.head)
  }

  def loadNumberOfActiveMigrations(): Future[Int] = logIt("loadNumberOfActiveMigrations") {
    // A migration counts as active while its endTime is NULL.
    db.run(migrations.filter(_.endTime.isEmpty).length.result)
  }

  def isAdministrator(userId: UserId): Future[Boolean] = logIt("isAdministrator") {
    // exists lets the database answer true or false without fetching the rows.
    db.run(administrators.filter(_.userId === userId.bind).exists.result)
  }

  /**
   * One M_CHANGE_LOG row for the change (mod_type I, U or D) and one M_CHANGE_LOG_VALUES row per
   * field; a None value is stored as NULL.
   */
  protected def logChange(tableName: String, modType: String, now: DateTime, fields: (String, Any)*): DBIO[Unit] =
    for {
      // The generated id of the new log row is returned so each value row can point to it; the
      // value rows then go in as one batch.
      changeId <- (changeLog returning changeLog.map(_.id)) += ((tableName, now, modType))
      _ <- changeLogValues ++= fields.map { case (fieldName, value) =>
        (changeId, fieldName, value match {
          // Some(x) is stored as x.toString; any non-Option value goes through its own toString.
          case option: Option[_] => option.map(_.toString)
          case _ => Some(value.toString)
        })
      }
    } yield ()
}
