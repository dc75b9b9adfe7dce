/*
 * Starts registration runners as child actors when its master asks and passes their NotifyById
 * events on to that master. Until a MasterAddress arrives, every other message is stashed. On
 * MasterAddress it resets the backoff and asks, with ConnectSlave and its current runner map, the
 * actor named after itself plus "Master" under the cluster manager singleton at that address; on
 * Ack it unstashes and switches to online. A later MasterAddress while online reconnects the same
 * way. Runners are kept in a map by id, and entries are removed when a watched runner terminates.
 */
package pl.edu.velvaro.rejestracje.core.cluster.runner

import scala.concurrent.duration._

import akka.actor._
import akka.pattern.{pipe, AskTimeoutException}
import akka.util.Timeout

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManager.MasterAddress
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.event.Events
import pl.edu.velvaro.rejestracje.core.runner.RegistrationRunner
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.utils.Utils.ActorBackoff
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

object RegistrationRunnersSlave {
  case class StartRegistrationRunner[T](runnerId: T)
  case class ReturnRegistrationRunner(runner: ActorRef)
  case object RebootRunners
}

/**
 * Runs on every node the registration runners its master deploys here. It connects to the master
 * named after itself (examRegistrationRunners connects to examRegistrationRunnersMaster) the way
 * the students manager does, and passes the runners' notifications on to it.
 */
abstract class RegistrationRunnersSlave[T](actorLookup: ActorLookup, database: Database)
  extends Actor with ActorBackoff with ActorLogging with Stash {
  import RegistrationRunnersMaster.ConnectSlave
  import RegistrationRunnersSlave._
  import context.dispatcher

  val system: ActorSystem = context.system
  implicit val backoff: Backoff

  var master: ActorRef = _
  var runners = Map[T, ActorRef]()

  override val supervisorStrategy = Utils.escalatingInitializationStrategy

  def runnerProps(runnerId: T): Props
  def getRunnerId(runner: ActorRef): T

  /**
   * Anything sent before the first connection is stashed and replayed by unstashAll once the
   * connection is acknowledged.
   */
  def receive: Receive = receiveMasterAddress orElse {
    case _ => stash()
  }

  def receiveMasterAddress: Receive = {
    case MasterAddress(address) =>
      log.info(s"MasterAddress($address)")
      backoff.reset()
      connectSlaveThen(address) {
        log.info("Online")
        unstashAll()
        context become online
      }
  }

  def connectSlaveThen(address: Address)(next: => Unit): Unit = actorBackoff("Connect slave") {
    implicit val timeout = Timeout(5.seconds)
    actorLookup.myAsk(
      RootActorPath(address) / "user" / "overlord" / "clusterNode" /
        "clusterManagerMasterSingleton" / "singleton" / s"${self.path.name}Master",
      ConnectSlave(self, runners)
    ) pipeTo self
  } {
    case Ack =>
      master = sender
      next
  } (receiveMasterAddress, logAsError = {
    case _: AskTimeoutException => false
    case _ => true
  })

  def online: Receive = receiveMasterAddress orElse {
    case StartRegistrationRunner(runnerId) =>
      // As with students, only the current master may start runners.
      if (sender == master) {
        // The message's type parameter is erased at runtime, so the id is cast back to T here.
        val id = runnerId.asInstanceOf[T]
        // startRunner is only evaluated when the id is missing, so a repeated request for the same
        // id returns the running actor instead of starting a second one.
        master ! ReturnRegistrationRunner(runners.getOrElse(id, startRunner(id)))
      }

    case Terminated(runner) =>
      // Runners are watched in startRunner, so a stopped runner's id is dropped here and the next
      // request starts it again.
      runners -= getRunnerId(runner)

    case msg: Events.NotifyById =>
      master forward msg

    case RebootRunners =>
      runners.values.foreach(_ ! RegistrationRunner.Reboot)
  }

  def startRunner(runnerId: T): ActorRef = {
    log.info(s"Starting registration runner $runnerId")
    // The actor name comes from the encoded id string, so two ids with the same toString would
    // clash.
    val runner = context.watch(context.actorOf(runnerProps(runnerId), Utils.encodeAsActorName(runnerId.toString)))
    runners += runnerId -> runner
    runner
  }
}
