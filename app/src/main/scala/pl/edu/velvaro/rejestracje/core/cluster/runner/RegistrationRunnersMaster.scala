/*
 * Tracks slave actors and the registration runners each one hosts, using an abstract deployer to
 * choose where each runner goes. At first it collects ConnectSlave and Terminated messages and
 * stashes everything else, until the number of connected slaves equals the address list sent by
 * ClusterManager; it then calls the abstract start(). The online behaviour starts a runner by
 * resending StartRegistrationRunner to the chosen slave until the runner is returned, then moves
 * it from booting to active. When a slave is lost, its runners are started again elsewhere. Every
 * handler reads and updates the one shared slaves map.
 */
package pl.edu.velvaro.rejestracje.core.cluster.runner

import scala.concurrent.duration._

import akka.actor.Actor
import akka.actor.ActorLogging
import akka.actor.ActorRef
import akka.actor.Address
import akka.actor.Cancellable
import akka.actor.Stash
import akka.actor.Terminated

import pl.edu.velvaro.rejestracje.core.Common
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManager
import pl.edu.velvaro.rejestracje.core.cluster.Deployer
import pl.edu.velvaro.rejestracje.core.event.Events
import pl.edu.velvaro.rejestracje.core.utils.{Utils => CoreUtils}
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

object RegistrationRunnersMaster {
  case class ConnectSlave[T](
    slave: ActorRef,
    runners: Map[T, ActorRef]
  )
  /**
   * Booting runners map to the repeating start message that can be cancelled; active runners map
   * to their actor. An id stays booting until ReturnRegistrationRunner arrives.
   */
  case class SlaveState[T](
    bootingRunners: Map[T, Cancellable],
    activeRunners: Map[T, ActorRef]
  )
  case object GetStats
  /**
   * Keys are slave host strings; values join the booting and active ids of that slave.
   */
  case class ReturnStats[T](runners: Map[String, Set[T]])
}

abstract class RegistrationRunnersMaster[T](selfAddress: Address) extends Actor
    with ActorLogging with Stash
{
  import context.dispatcher
  import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersMaster._
  import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersSlave.StartRegistrationRunner
  import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersSlave.ReturnRegistrationRunner

  var slaves = Map[ActorRef, SlaveState[T]]()

  def receive: PartialFunction[Any, Unit] = receiveSlaveAddresses orElse {
    case ConnectSlave(slave, runners) => connectSlave(slave, runners.asInstanceOf[Map[T, ActorRef]])
    case Terminated(slave) => slaveTerminated(slave, restartRunners = false)
    case _ => stash()
  }

  def receiveSlaveAddresses: Receive = {
    case ClusterManager.SlaveAddresses(addresses) =>
      log.info(s"Starting with ${addresses.size} slaves")
      // When the counts already match, start at once; otherwise switch to a behaviour that checks
      // again after each connect or termination, e.g. with 3 addresses and 1 slave it waits for
      // two more ConnectSlave messages.
      if (addresses.size == slaves.size) {
        start()
      } else {
        context.become(
          receiveSlaveAddresses orElse {
            case ConnectSlave(slave, runners) =>
              connectSlave(slave, runners.asInstanceOf[Map[T, ActorRef]])
              if (addresses.size == slaves.size) {
                start()
              }
            case Terminated(slave) =>
              slaveTerminated(slave, restartRunners = false)
              if (addresses.size == slaves.size) {
                start()
              }
            case _ => stash()
          }
        )
      }
  }

  val deployer: Deployer[T]

  override val supervisorStrategy = CoreUtils.escalatingInitializationStrategy

  def online: Receive = {
    case ClusterManager.SlaveAddresses(addresses) =>
      log.info(s"Now has ${addresses.size} slaves")

    case ConnectSlave(slave, runners) =>
      if (runners.nonEmpty) {
        log.warning(
          s"ConnectSlave ${CoreUtils.addressHost(slave.path.address, selfAddress)} " +
            "with some registration runners"
        )
      }
      connectSlave(slave, runners.asInstanceOf[Map[T, ActorRef]])

    // The guard lets only known slaves take this path, so a runner's Terminated falls through to
    // the case below.
    case Terminated(slave) if slaves contains slave =>
      slaveTerminated(slave, restartRunners = true)

    case ReturnRegistrationRunner(runner) =>
      val runnerId = getRunnerId(runner)
      log.debug(s"ReturnRegistrationRunner($runnerId)")

      // Watching the runner means its later termination removes it from activeRunners.
      context watch runner
      val slave = sender
      for {
        slaveState <- slaves.get(slave)
      } {
        // Stops the repeated StartRegistrationRunner messages; a sender that is not a known slave
        // records nothing.
        slaveState.bootingRunners.get(runnerId).map(_.cancel())
        slaves += (
          slave -> slaveState.copy(
            bootingRunners = slaveState.bootingRunners - runnerId,
            activeRunners = slaveState.activeRunners + (runnerId -> runner)
          )
        )
      }

    case terminated @ Terminated(runner) =>
      val runnerId = getRunnerId(runner)
      log.debug(s"Terminated($runnerId)")

      // Remove the runner from whichever slave holds it; a runner lost with its node stays, so that
      // the slave's own Terminated starts it again
      if (!terminated.addressTerminated) slaves = slaves.transformValues { slaveState =>
        slaveState.copy(
          activeRunners = slaveState.activeRunners - runnerId
        )
      }

    case msg @ Events.NotifyById(_, _) =>
      context.parent.forward(msg)

    case GetStats =>
      sender ! ReturnStats(
        slaves.map {
          case (slave, state) =>
            CoreUtils.addressHost(slave.path.address, selfAddress) ->
              (state.bootingRunners.keySet ++ state.activeRunners.keySet)
        }
      )
  }

  /**
   * A repeat connect from a known ref is acknowledged again. A new ref whose address an older ref
   * still holds gets no Ack until that older ref's Terminated removes it.
   */
  def connectSlave(slave: ActorRef, runners: Map[T, ActorRef]): Unit = {
    if (slaves contains slave) {
      slave ! Common.Ack
    } else {
      val slaveAddress = slave.path.address

      if (slaves.exists { case (ref, _) => ref.path.address == slaveAddress }) {
        log.warning(s"Slave ${CoreUtils.addressHost(slaveAddress, selfAddress)} trying to reconnect too early")
      } else {
        slave ! Common.Ack
        log.info(s"New slave ${CoreUtils.addressHost(slaveAddress, selfAddress)} with " +
          s"${runners.size} registration runners")
        slaves += (slave -> SlaveState(Map.empty, runners))
        context watch slave
        deployer.addAddress(slaveAddress, runners.keySet)
      }
    }
  }

  /**
   * Expects the slave to be in slaves, since slaves(slave) fails otherwise. The deployer forgets
   * the address before any restart, so deploy cannot choose the lost node.
   */
  def slaveTerminated(slave: ActorRef, restartRunners: Boolean): Unit = {
    val slaveState = slaves(slave)
    slaves -= slave
    for (cancel <- slaveState.bootingRunners.values) {
      cancel.cancel()
    }
    val slaveAddress = slave.path.address
    deployer.removeAddress(slaveAddress)
    val runners = slaveState.bootingRunners.keySet ++ slaveState.activeRunners.keySet
    log.warning(
      s"Lost slave ${CoreUtils.addressHost(slaveAddress, selfAddress)} with ${runners.size} registration runners"
    )
    if (restartRunners) {
      runners foreach startRunner
    }
  }

  def start(): Unit
  /**
   * The .get expects a connected slave at the address the deployer returns. The start message is
   * sent at once and then every 3 seconds until the entry is cancelled.
   */
  def startRunner(runnerId: T): Unit = {
    val slaveAddress = deployer.deploy(runnerId)
    log.info(s"Starting registration runner $runnerId on ${CoreUtils.addressHost(slaveAddress, selfAddress)}")
    val (slave, slaveState) = slaves.find(_._1.path.address == slaveAddress).get
    val cancel = context.system.scheduler.schedule(
      Duration.Zero, 3.seconds, slave, StartRegistrationRunner(runnerId)
    )
    slaves += (slave -> slaveState.copy(
      bootingRunners = slaveState.bootingRunners + (runnerId -> cancel)
    ))
  }
  /**
   * Gives the key under which a runner is stored in the booting and active maps.
   */
  def getRunnerId(runner: ActorRef): T
}
