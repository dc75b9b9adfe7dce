/*
 * Queues one student's token registration actions through RegistrationWorkers and runs them one at
 * a time. Each action gets a TokenRegistrationWorker built from the student's user id, the action,
 * its sender, the database and the data storage.
 */
package pl.edu.velvaro.rejestracje.core.student

import akka.actor.{ActorRef, Props}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction
import pl.edu.velvaro.rejestracje.core.utils.Utils._

class TokenRegistrationWorkers(student: ActorRef, database: Database, dataStorage: DataStorage)
  extends RegistrationWorkers[TokenRegistrationAction] {
  val userId: UserId = student.userId

  override protected def workerProps(action: TokenRegistrationAction, origin: ActorRef) =
    Props(classOf[TokenRegistrationWorker], userId, action, origin, database, dataStorage)

  /**
   * Workers are named by the class group's course unit id, so actions for groups of course unit 42
   * all yield the name 42.
   */
  override protected def workerName(action: TokenRegistrationAction) = action.classGroupKey.courseUnitId.toString
}
