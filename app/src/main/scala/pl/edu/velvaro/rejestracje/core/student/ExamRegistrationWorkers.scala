/*
 * Queues one student's exam registration actions through RegistrationWorkers and runs them one at
 * a time. Each action gets an ExamRegistrationWorker built from the student's user id, the action,
 * its sender, the database and the data storage.
 */
package pl.edu.velvaro.rejestracje.core.student

import akka.actor.{ActorRef, Props}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.action.exam.ExamRegistrationAction
import pl.edu.velvaro.rejestracje.core.utils.Utils._

class ExamRegistrationWorkers(student: ActorRef, database: Database, dataStorage: DataStorage) extends
  RegistrationWorkers[ExamRegistrationAction] {
  val userId: UserId = student.userId

  override protected def workerProps(action: ExamRegistrationAction, origin: ActorRef) =
    Props(classOf[ExamRegistrationWorker], userId, action, origin, database, dataStorage)

  /**
   * The exam id becomes the child actor name; only one worker runs at a time, so a repeated exam
   * id waits in the queue.
   */
  override protected def workerName(action: ExamRegistrationAction) = action.examId.toString
}
