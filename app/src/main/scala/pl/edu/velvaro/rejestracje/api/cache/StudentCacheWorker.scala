/*
 * Fetches student actors from the manager on cache misses, stores them in the map shared with
 * StudentCache, and drops them when they stop.
 */
package pl.edu.velvaro.rejestracje.api.cache

import akka.actor.{Actor, ActorRef, Terminated}
import pl.edu.velvaro.rejestracje.core.StudentsManager.{GetStudent, ReturnStudent}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.utils.Utils._

import scala.collection.concurrent
import scala.collection.immutable.Map

class StudentCacheWorker(manager: ActorRef,
                         students: concurrent.Map[UserId, ActorRef])
    extends Actor {

  // Senders waiting for a student that is being fetched from the manager
  var pending = Map[UserId, Seq[ActorRef]]().withDefaultValue(Seq())

  def receive: Receive = {
    case userId: UserId =>
      students.get(userId) match {
        case Some(student) => sender() ! student
        case None =>
          manager ! GetStudent(userId)
          // Each waiting sender is queued under its id. A repeat request while one is pending
          // sends GetStudent again but joins the same list.
          pending += (userId -> (pending(userId) :+ sender()))
      }

    case ReturnStudent(student) =>
      val userId = student.userId
      students(userId) = student
      // Watching the student delivers its termination as Terminated, which evicts it from the map.
      context.watch(student)
      for (s <- pending(userId)) s ! student
      pending -= userId

    case Terminated(student) =>
      students.remove(student.userId)
  }
}
