/*
 * Bridges events pushed by a channel actor into an Akka Streams publisher of server-sent events.
 * An event goes downstream at once while there is demand and is queued otherwise, and each Request
 * drains the queue. Finish completes the stream immediately if the queue is empty, or switches to
 * receiveFinished.
 */
package pl.edu.velvaro.rejestracje.core.student.sse

import scala.collection.mutable.{Queue => MutableQueue}
import scala.concurrent.duration.DurationInt

import akka.actor.{Actor, ActorLogging, ActorRef}
import akka.http.scaladsl.model.sse.ServerSentEvent
import akka.stream.actor.{
  ActorPublisher,
  ActorPublisherMessage
}

import pl.edu.velvaro.rejestracje.core.Common

class StudentChannelPublisher(studentChannel: ActorRef)
  extends Actor with ActorPublisher[ServerSentEvent]
  with ActorLogging {

  import ActorPublisherMessage._

  import StudentChannelPublisher._

  // Events that arrived while the subscriber had no outstanding demand
  val buffer = MutableQueue[ServerSentEvent]()

  // Tell the channel this publisher is ready to receive events
  studentChannel ! Common.Ack

  /**
   * If no subscriber attaches within ten seconds, SubscriptionTimeoutExceeded arrives and
   * receiveDefault stops the actor.
   */
  override def subscriptionTimeout = 10.seconds

  override def postStop(): Unit = {
    log.debug("Connection closed")
    super.postStop()
  }

  def receive: PartialFunction[Any, Unit] = receiveDefault orElse {
    // Demand is rechecked on every pass, so onNext never exceeds what the subscriber requested.
    case Request(_) => while (totalDemand > 0 && buffer.nonEmpty) {
      onNext(buffer.dequeue())
    }
    case msg: ServerSentEvent =>
      if (totalDemand > 0) onNext(msg)
      else buffer.enqueue(msg)
    case Finish =>
      if (buffer.isEmpty) onCompleteThenStop()
      else context.become(receiveFinished)
  }

  def receiveDefault: Receive = {
    case Cancel => context.stop(self)
    case SubscriptionTimeoutExceeded => context.stop(self)
  }

  // Drains the remaining buffer on demand and completes once it is empty
  def receiveFinished: Receive = receiveDefault orElse {
    case Request(_) =>
      while (totalDemand > 0 && buffer.nonEmpty) {
        onNext(buffer.dequeue())
      }
      // Completes only after the queue empties; otherwise it waits for the next Request.
      if (buffer.isEmpty) {
        onCompleteThenStop()
      }
  }
}

object StudentChannelPublisher {
  case object Finish
}
