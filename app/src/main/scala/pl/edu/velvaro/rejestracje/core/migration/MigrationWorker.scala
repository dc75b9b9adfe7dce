/*
 * An Akka actor that runs migration jobs on request: either keeping in data storage only the exams
 * of active examination sessions, or cleaning up a single exam through ExamCleanup. Each job's
 * future is debug-logged and its outcome, MigrationDone or a failure status, is piped back to the
 * requester.
 */
package pl.edu.velvaro.rejestracje.core.migration

import akka.actor.{Actor, ActorLogging, Stash}
import akka.pattern.pipe

import scala.concurrent.Future
import scala.util.{Failure, Success}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.ExamId
import pl.edu.velvaro.rejestracje.core.storage.DataStorage

object MigrationWorker {
  sealed trait MigrationRequest
  case class MigrateExam(examId: ExamId) extends MigrationRequest
  case object MigrateActiveExaminationSessions extends MigrationRequest

  case object MigrationDone
}

class MigrationWorker(database: Database, dataStorage: DataStorage) extends Actor with ActorLogging with Stash {
  import MigrationWorker._
  import context.dispatcher

  val examCleanup = new ExamCleanup(database, dataStorage)

  def receive = {
    case MigrateActiveExaminationSessions =>
      // pipeTo is applied inside receive, so sender is read while still bound to this message's
      // sender rather than in a later future callback.
      wrap("MigrateActiveExaminationSessions") {
        migrateActiveExaminationSessions map (_ => MigrationDone)
      } pipeTo sender

    case MigrateExam(examId) =>
      wrap(s"""MigrateExam($examId)""") {
        migrateExam(examId) map (_ => MigrationDone)
      } pipeTo sender
  }

  /**
   * The exam ids are loaded first; retainExams starts only after they arrive, and a failed load
   * skips it.
   */
  def migrateActiveExaminationSessions(): Future[Ack.type] = {
    for {
      examIds <- database.loadExamsInActiveExaminationSessions()
      _ <- dataStorage.retainExams(examIds)
    } yield Ack
  }

  def migrateExam(examId: ExamId): Future[Ack.type] = {
    for {
      _ <- examCleanup.cleanupExam(examId)
    } yield Ack
  }

  /**
   * The by-name future starts only after the description is logged; andThen logs the outcome
   * without altering the returned result.
   */
  def wrap[T](description: String)(future: => Future[T]): Future[T] = {
    log.debug(description)

    future andThen {
      case Success(_) =>
        log.debug(s"""$description: success""")
      case Failure(e) =>
        log.debug(s"""$description: failure: $e""")
    }
  }
}
