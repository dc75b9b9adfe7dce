/*
 * Clears, collects and reports registration statistics for one exam, handing each step to
 * DataStorage keyed by the exam id, while the shared RegistrationStatsWorker base, given the name
 * "exam", drives these hooks.
 */
package pl.edu.velvaro.rejestracje.core.runner.exam

import scala.concurrent.{ExecutionContext, Future}

import akka.actor.ActorRef
import com.timgroup.statsd.StatsDClient

import pl.edu.velvaro.rejestracje.api.service.exams.ExamsServiceData.{ExamGroupRegistrationStats, ExamRegistrationStats}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.ExamId
import pl.edu.velvaro.rejestracje.core.runner.RegistrationStatsWorker
import pl.edu.velvaro.rejestracje.core.storage.DataStorage

class ExamRegistrationStatsWorker(
    examId: ExamId,
    dataStorage: DataStorage,
    statsd: StatsDClient
) extends RegistrationStatsWorker("exam", dataStorage, statsd) {
  def doClearStats(): Future[Ack] =
    dataStorage.clearExamRegistrationStats(examId)

  def doCollectStats(): Future[Ack] =
    dataStorage.collectExamRegistrationStats(examId)

  /**
   * Loads per-group slot stats asynchronously and replies to the given sender only when the Future
   * completes; the Future built by the for is discarded, so a failed load sends no reply.
   */
  override def sendStats(sender: ActorRef)(implicit executionContext: ExecutionContext): Unit =
    for {
      stats <- dataStorage.loadExamRegistrationStats(examId)
    } yield {
      // Each exam group number becomes one ExamGroupRegistrationStats holding that group's slot
      // values; the slot keys are dropped.
      sender ! ExamRegistrationStats(stats.map { case (examGroupNo, slots) =>
        ExamGroupRegistrationStats(examGroupNo, slots.values.toSeq)
      }.toSeq)
    }
}
