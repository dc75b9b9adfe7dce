/*
 * Resolves a user id to a student actor. Hits in the shared map return at once, and misses are
 * asked of a single worker actor that fetches the student and fills the map.
 */
package pl.edu.velvaro.rejestracje.api.cache

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId

import scala.collection.concurrent.TrieMap
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.language.postfixOps

class StudentCache(manager: ActorRef)(implicit system: ActorSystem) {
  implicit val timeout: Timeout = 3 seconds

  protected val students: TrieMap[UserId, ActorRef] = TrieMap()
  protected val studentCacheWorker: ActorRef = system.actorOf(
    props = Props(classOf[StudentCacheWorker], manager, students))

  /**
   * A hit skips the actor entirely. A miss fails after the 3-second timeout if the worker doesn't
   * reply.
   */
  def get(userId: UserId): Future[ActorRef] = students.get(userId) match {
    case Some(student) => Future.successful(student)
    case None => (studentCacheWorker ? userId).mapTo[ActorRef]
  }
}
