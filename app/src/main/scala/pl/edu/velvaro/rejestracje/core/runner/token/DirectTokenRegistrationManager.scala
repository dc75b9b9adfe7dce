/*
 * An actor holding a Database whose receive accepts every message and does nothing with it.
 */
package pl.edu.velvaro.rejestracje.core.runner.token

import akka.actor.{ Actor, ActorLogging }
import pl.edu.velvaro.rejestracje.core.database.Database

class DirectTokenRegistrationManager(database: Database) extends Actor with ActorLogging {
  override def receive: Receive = {
    case _ =>
  }
}
