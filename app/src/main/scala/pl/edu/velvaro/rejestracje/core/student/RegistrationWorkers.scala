/*
 * Runs registration actions one at a time in arrival order. Each action is queued with its sender,
 * and the head runs in a watched child worker whose termination starts the next one.
 */
package pl.edu.velvaro.rejestracje.core.student

import scala.reflect.ClassTag

import akka.actor.{Actor, ActorRef, OneForOneStrategy, Props, Terminated}
import pl.edu.velvaro.rejestracje.core.utils.Utils._

abstract class RegistrationWorkers[Action : ClassTag] extends Actor {
  // Queued actions with their senders; only the head one has a running worker.
  var actions = Seq.empty[(Action, ActorRef)]

  override val supervisorStrategy = escalatingInitializationStrategy

  override def receive: Receive = {
    // The ClassTag lets this pattern match the erased type Action at runtime; any other message is
    // left unhandled.
    case action: Action =>
      actions :+= (action, sender())
      // A size of one means no worker was running, so start one now; otherwise the action waits
      // its turn.
      if (actions.size == 1)
        startWorker()
    case Terminated(_) =>
      actions = actions.tail
      if(actions.nonEmpty)
        startWorker()
  }

  def startWorker(): ActorRef = {
    val (action, origin) = actions.head
    context.watch(
      context.actorOf(
        workerProps(action, origin),
        encodeAsActorName(workerName(action))
      )
    )
  }

  protected def workerProps(action: Action, origin: ActorRef): Props
  protected def workerName(action: Action): String
}
