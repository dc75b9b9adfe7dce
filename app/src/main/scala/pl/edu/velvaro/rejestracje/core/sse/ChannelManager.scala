/*
 * Spawns one StudentChannel child per Connected message and removes it again when the child stops,
 * tracking which user owns each child. A user's channels are numbered, and the number forms the
 * child's name. The open-channel count goes to a StatsD gauge on every change and every minute;
 * postStop cancels the scheduled report.
 */
package pl.edu.velvaro.rejestracje.core.sse

import scala.concurrent.duration._

import akka.actor._
import com.timgroup.statsd.StatsDClient

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.student.sse.StudentChannel
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.utils.Utils._

object ChannelManager {
  case class Connected(
      student: ActorRef,
      sessionId: String
  )
  case object GetStats
  case class ReturnStats(channels: Map[UserId, Set[Int]])
}

class ChannelManager(statsd: StatsDClient) extends Actor with ActorLogging with Stash {
  import pl.edu.velvaro.rejestracje.core.sse.ChannelManager._

  /**
   * The empty default lets the first Connected for a user read an empty map instead of throwing.
   */
  var studentsChannels: Map[UserId, Map[ActorRef, Int]] = Map[UserId, Map[ActorRef, Int]]().withDefaultValue(Map.empty)
  var channels: Map[ActorRef, UserId] = Map()
  @volatile var openedChannels = 0

  val cancelReportStats = context.system.scheduler
    .schedule(Duration.Zero, 1.minute)(reportStats())(context.dispatcher)

  override def postStop(): Unit = {
    cancelReportStats.cancel()

    super.postStop()
  }

  override val supervisorStrategy: OneForOneStrategy = Utils.escalatingInitializationStrategy

  log.info("Init")

  def receive: PartialFunction[Any, Unit] = {
    case Connected(student, sessionId) =>
      val userId = student.userId
      log.debug(s"Connected($userId, $sessionId)")
      // Adding 0 keeps max defined when the user has no channels, giving 1. With channels {1,3}
      // the result is 4, and gaps are never refilled.
      val no = (studentsChannels(userId).values.toSet + 0).max + 1
      // Watching the child is what delivers the Terminated message that the cleanup branch relies
      // on.
      val channel = context.watch(context.actorOf(
        Props(classOf[StudentChannel], student, sessionId, sender, statsd),
        s"$userId-$no"
      ))
      studentsChannels += userId -> (studentsChannels(userId) + (channel -> no))
      channels += channel -> userId
      openedChannels += 1
      reportStats()
    case Terminated(studentChannel) =>
      log.debug(s"Terminated(${studentChannel.path.name})")
      // This throws for any actor not registered by Connected.
      val userId = channels(studentChannel)
      channels -= studentChannel
      val studentChannels = studentsChannels(userId) - studentChannel
      // Dropping emptied users keeps them out of the GetStats reply.
      if (studentChannels.isEmpty) {
        studentsChannels -= userId
      } else {
        studentsChannels += userId -> studentChannels
      }
      openedChannels -= 1
      reportStats()
    case GetStats =>
      sender ! ReturnStats(
        studentsChannels.transformValues(_.values.toSet)
      )
  }

  def reportStats(): Unit = {
    statsd.gauge("student.sse.count", openedChannels)
  }
}
