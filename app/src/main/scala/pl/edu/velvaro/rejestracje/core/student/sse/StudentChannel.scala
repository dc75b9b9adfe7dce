/*
 * An actor that turns one student's notifications into a server-sent event stream. When it is
 * created, it sends `origin` a Source backed by a StudentChannelPublisher, with heartbeats every
 * 15 seconds. It stashes messages until the publisher replies with Ack, then tells the student the
 * channel is open. After that, each NotificationMessage becomes an event with a rising id, and the
 * actor stops when either the student or the publisher terminates.
 */
package pl.edu.velvaro.rejestracje.core.student.sse

import java.util.concurrent.ThreadLocalRandom

import akka.actor._
import akka.http.scaladsl.model.sse.ServerSentEvent
import akka.stream.scaladsl.Source
import com.timgroup.statsd.StatsDClient
import spray.json._

import scala.concurrent.duration._

import pl.edu.velvaro.rejestracje.core.student.Student.ChannelOpened
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages.NotificationMessage
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.student.notification.JsonFormats._
import pl.edu.velvaro.rejestracje.core.student.sse.StudentChannelPublisher.Finish

final class StudentChannel(student: ActorRef, sessionId: String,
                           origin: ActorRef, statsd: StatsDClient) extends Actor
                                                                   with ActorLogging
                                                                   with Stash {

  import context._

  /**
   * Uniform between 4 and 6 seconds; for example, 4 + 1.3 gives a retry of 5300 ms sent to the
   * client.
   */
  val retryTimeout: FiniteDuration = (4 + ThreadLocalRandom.current().nextDouble(2)).seconds
  var publisher: Option[ActorRef] = None

  /**
   * The first notification is sent with id 1.
   */
  var lastSendEventId = 0L

  log debug "Init"
  init()
  def init(): Unit = {
    watch(student)
    origin ! Source.actorPublisher[ServerSentEvent](
      Props(classOf[StudentChannelPublisher], self)
    ).keepAlive(15.seconds, () => {
      ServerSentEvent.heartbeat
    })

    // This scheduler will make sure we stop even if something goes terribly wrong when establishing the connection
    val cancelStop = system.scheduler.scheduleOnce(5.seconds, self, PoisonPill)

    // Until Ack arrives, every message is stashed; the PoisonPill stops the actor if no Ack comes
    // within 5 seconds.
    become {
      case Ack =>
        cancelStop.cancel()
        // Watching the Ack sender, the publisher, lets its termination end this channel.
        publisher = Some(watch(sender()))
        publisher.foreach(
          _ ! ServerSentEvent("", retry = Some(retryTimeout.toMillis.toInt))
        )
        // The retry event goes out first, then the student is told, then stashed messages are
        // replayed under receiveConnected.
        student ! ChannelOpened(sessionId)
        unstashAll()
        become(receiveConnected)
      case _ =>
        stash()
    }
  }

  override def postStop(): Unit = {
    log debug "Channel closed"
    publisher.foreach(_ ! Finish)
    super.postStop()
  }

  def receive: Actor.emptyBehavior.type = Actor.emptyBehavior

  def receiveConnected: Receive = {
    case msg: NotificationMessage =>
      log debug s"$msg"
      lastSendEventId += 1
      sendNotification(lastSendEventId, msg)

    case Terminated(ref) if publisher.contains(ref) =>
      // Cleared so postStop sends no Finish to a publisher that has already stopped.
      publisher = None
      stop(self)

    case Terminated(`student`) =>
      log debug s"Terminated(${Utils.ActorRefWithId(student).userId})"
      stop(self)
  }

  def sendNotification(id: Long, message: NotificationMessage): Unit = {
    // The event type is the class's simple name without a trailing $, so a case object Foo yields
    // "Foo".
    sendSse(id, message.getClass.getSimpleName.stripSuffix("$"), message.toJson)
  }

  def sendSse(id: Long, event: String, data: JsValue): Unit = {
    publisher.foreach(_ ! ServerSentEvent(
      data = data.compactPrint,
      `type` = event,
      id = id.toString
    ))
  }
}
