/*
 * One actor per student routes that student's registration actions and feeds the student's
 * notification channels. Exam actions are forwarded to a single child. Token actions first have
 * their registration's type looked up in the database map and then go to the direct or micro-round
 * child; an unknown id is answered with a failure. The actor subscribes to the registrationState
 * topic, so published notifications reach it and are broadcast to every channel. A newly opened
 * channel is sent the current states.
 */
package pl.edu.velvaro.rejestracje.core.student

import akka.actor._
import akka.cluster.pubsub.{DistributedPubSub, DistributedPubSubMediator}
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.RegistrationType
import pl.edu.velvaro.rejestracje.core.runner.token.DirectTokenRegistrationRunner
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.action.exam.ExamRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages.NotificationMessage
import pl.edu.velvaro.rejestracje.core.student.sse.ChannelBroadcaster
import pl.edu.velvaro.rejestracje.core.utils.Utils._

object Student {
  /**
   * Sent by a student channel once its stream is up.
   */
  case class ChannelOpened(sessionId: String)

  /**
   * Closes the channels of one session; answered with Ack.
   */
  case class Logout(sessionId: String)
}

/**
 * One student, named by the user id: runs the student's registration actions one at a time per
 * exam or course unit, and keeps the student's notification channels.
 */
class Student(database: Database, dataStorage: DataStorage, config: Config) extends Actor with ActorLogging {
  import Student._
  import context.dispatcher

  /**
   * The id is parsed from this actor's name with toLong, so the actor must be created under a
   * numeric name, or construction throws.
   */
  val userId = self.userId
  val examRegistrationWorkers = context.actorOf(
    Props(classOf[ExamRegistrationWorkers], self, database, dataStorage), "examRegistrationWorkers")
  val tokenRegistrationWorkers = context.actorOf(
    Props(classOf[TokenRegistrationWorkers], self, database, dataStorage), "tokenRegistrationWorkers")
  val tokenDirectRegistrationWorkers = context.actorOf(
    Props(classOf[TokenDirectRegistrationWorkers], self, database, dataStorage), "tokenDirectRegistrationWorkers")
  val channelBroadcaster = context.actorOf(Props[ChannelBroadcaster], "channelBroadcaster")

  // The subscription makes NotificationMessages published on this topic arrive below. Its
  // SubscribeAck is ignored by the last case.
  DistributedPubSub(context.system).mediator ! DistributedPubSubMediator.Subscribe("registrationState", self)

  def receive: Receive = {
    case action: ExamRegistrationAction =>
      // forward keeps the original sender, so the worker answers the asker directly.
      examRegistrationWorkers forward action

    case action: TokenRegistrationAction =>
      // The sender is captured before the future, because sender() must not be read inside a
      // callback.
      val origin = sender()
      // Routing uses tell with origin, so the chosen worker replies to the asker. A failed map
      // load is also answered to origin, through recover.
      database.loadRegistrationMap.map { registrations =>
        registrations.get(action.registrationId) match {
          case Some(RegistrationType.Direct) => tokenDirectRegistrationWorkers.tell(action, origin)
          case Some(RegistrationType.MicroRound) => tokenRegistrationWorkers.tell(action, origin)
          case None => origin ! Status.Failure(new NoSuchElementException(s"No registration ${action.registrationId}"))
        }
      }.recover { case e => origin ! Status.Failure(e) }

    case ChannelOpened(sessionId) =>
      val channel = sender()
      channelBroadcaster ! ChannelBroadcaster.AddChannel(channel, sessionId)
      // AddChannel is sent before any Unicast. Messages from this actor reach the broadcaster in
      // order, so the channel is already known when its states arrive.
      sendStates(channel)

    case Logout(sessionId) =>
      // The Logout notification is sent before CloseChannels, so it reaches the session's channels
      // before they close.
      channelBroadcaster ! ChannelBroadcaster.Multicast(NotificationMessages.Logout, sessionId)
      channelBroadcaster ! ChannelBroadcaster.CloseChannels(sessionId)
      sender() ! Ack

    case message: NotificationMessage =>
      channelBroadcaster ! ChannelBroadcaster.Broadcast(message)

    case _: DistributedPubSubMediator.SubscribeAck =>
  }

  /**
   * The current state of every exam of the student and of every token registration, to one
   * channel; direct registrations answer for themselves.
   */
  def sendStates(channel: ActorRef): Unit = {
    // The callbacks below run outside the actor, so they only send messages through vals and never
    // touch actor state.
    def unicast(message: NotificationMessage) = channelBroadcaster ! ChannelBroadcaster.Unicast(message, channel)
    // One state message is sent per exam of the student. The order of arrival follows the order in
    // which the loads complete.
    database.loadExamsForStudent(userId).foreach { exams =>
      exams.map(_._1.id).foreach { examId =>
        dataStorage.loadExamRegistrationState(examId).foreach { state =>
          unicast(NotificationMessages.ExamRegistrationState(examId, state.state, state.start, state.end, state.epoch))
        }
      }
    }
    // This covers every registration in the map, not only the student's.
    database.loadRegistrationMap.foreach(_.foreach {
      case (registrationId, RegistrationType.Direct) =>
        // Direct registrations are asked through the runner's region to send their own state to
        // this broadcaster and channel.
        DirectTokenRegistrationRunner.getRegion()(context.system) ! DirectTokenRegistrationRunner.MessageEnvelope(
          registrationId, DirectTokenRegistrationRunner.SendState(channelBroadcaster, channel))
      case (registrationId, RegistrationType.MicroRound) =>
        dataStorage.loadTokenRegistrationState(registrationId).foreach { state =>
          unicast(NotificationMessages.TokenRegistrationState(registrationId, state.state, state.start, state.end, state.epoch))
        }
    })
  }
}
