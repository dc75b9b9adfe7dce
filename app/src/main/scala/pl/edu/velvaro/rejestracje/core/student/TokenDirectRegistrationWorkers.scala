/*
 * Reuses the token queue and course-unit naming, but starts a TokenDirectRegistrationWorker,
 * which, unlike the parent's worker, gets no data storage.
 */
package pl.edu.velvaro.rejestracje.core.student

import akka.actor.{ActorRef, Props}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction

class TokenDirectRegistrationWorkers(student: ActorRef, database: Database, dataStorage: DataStorage) extends
  TokenRegistrationWorkers(student: ActorRef, database: Database, dataStorage: DataStorage) {
  /**
   * The dataStorage parameter is only handed to the parent constructor.
   */
  override protected def workerProps(action: TokenRegistrationAction, origin: ActorRef) =
    Props(classOf[TokenDirectRegistrationWorker], userId, action, origin, database)
}
