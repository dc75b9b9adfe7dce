package pl.edu.velvaro.rejestracje.core.student.sse

import akka.actor.{Actor, ActorLogging, ActorRef, PoisonPill, Terminated}

object ChannelBroadcaster {
  /** @param studentChannel student channel
    * @param sessionId user session id
    */
  case class AddChannel(studentChannel: ActorRef, sessionId: String)

  /** @param studentChannel student channel
    */
  case class CloseChannel(studentChannel: ActorRef)

  /** @param sessionId user session id
    */
  case class CloseChannels(sessionId: String)

  sealed trait Cast {
    def message: Any
  }

  /** @param message any piece of information
    */
  case class Broadcast(message: Any) extends Cast

  /** @param message any piece of information, sessionId user session id
    */
  case class Multicast(message: Any, sessionId: String) extends Cast

  /** @param message any piece of information, studentChannel student channel
    */
  case class Unicast(message: Any, studentChannel: ActorRef) extends Cast
}

class ChannelBroadcaster extends Actor with ActorLogging {
  import ChannelBroadcaster._

  /**
   * One session may own several channels.
   */
  var studentChannels = Set.empty[(String, ActorRef)]

  override def aroundReceive(receive: Receive, msg: Any): Unit = {
    log.debug(s"$msg")
    super.aroundReceive(receive, msg)
  }

  def receive: Receive = {
    case AddChannel(studentChannel, sessionId) =>
      // context watch returns the same ref, so the channel is stored and watched at once; its
      // Terminated message is what removes it. A repeated pair leaves the set unchanged.
      studentChannels = studentChannels + Tuple2(sessionId, context watch studentChannel)

    case CloseChannel(studentChannel) =>
      studentChannel ! PoisonPill

    case CloseChannels(sessionId) =>
      // Entries stay in the set until Terminated arrives, so casts in between still reach closing
      // channels.
      studentChannels filter (_._1 == sessionId) foreach (_._2 ! PoisonPill)

    case Terminated(studentChannel) =>
      studentChannels = studentChannels filter (_._2 != studentChannel)

    case Broadcast(message) =>
      studentChannels foreach (_._2 ! message)

    case Multicast(message, sessionId) =>
      studentChannels filter (_._1 == sessionId) foreach (_._2 ! message)

    case Unicast(message, studentChannel) =>
      // Sent even if the channel was never added.
      studentChannel ! message
  }
}
