package pl.edu.velvaro.rejestracje.core.cluster

import akka.actor._
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.cluster.runner.exam.ExamRegistrationRunnersMaster
import pl.edu.velvaro.rejestracje.core.cluster.runner.token.TokenRegistrationRunnersMaster
import pl.edu.velvaro.rejestracje.core.cluster.student.StudentsManagerMaster
import pl.edu.velvaro.rejestracje.core.cluster.time.TimeManagerMaster
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.Manager.RestartCommand
import pl.edu.velvaro.rejestracje.core.event.Events
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils

object ClusterManagerMaster {
  case object Ping
  case object Pong
  /**
   * Ends the singleton when the cluster hands it over to another node.
   */
  case object Stop
}

/**
 * The cluster singleton: parent of the masters of students, time and registration runners. When
 * ClusterNode gives it the members, it tells each node's manager where the masters live.
 */
class ClusterManagerMaster(
  migrationWorker: ActorRef,
  selfAddress: Address,
  database: Database,
  dataStorage: DataStorage,
  clock: Clock,
  statsd: StatsDClient,
  config: Config
) extends Actor with ActorLogging with Stash {
  import ClusterManager._
  import ClusterManagerMaster._

  override val supervisorStrategy = Utils.escalatingInitializationStrategy

  var studentsManagerMaster: ActorRef = _
  var runnersMasters: Seq[ActorRef] = _
  var slaveAddresses: Option[SlaveAddresses] = None

  log.info("Init")
  startMasters()

  def startMasters(): Unit = {
    studentsManagerMaster = context.actorOf(
      Props(classOf[StudentsManagerMaster], selfAddress, config), "studentsManagerMaster")
    context.actorOf(Props(classOf[TimeManagerMaster], dataStorage), "timeManagerMaster")
    runnersMasters = Seq(
      context.actorOf(
        Props(classOf[ExamRegistrationRunnersMaster], migrationWorker, selfAddress, database, dataStorage, config),
        "examRegistrationRunnersMaster"),
      context.actorOf(
        Props(classOf[TokenRegistrationRunnersMaster], selfAddress, database, config),
        "tokenRegistrationRunnersMaster"))
  }

  def receive: Receive = {
    case Ping =>
      sender() ! Pong

    case Stop =>
      context.stop(self)

    case msg @ SlaveAddresses(addresses) =>
      slaveAddresses = Some(msg)
      for (address <- addresses)
        context.actorSelection(RootActorPath(address) / "user" / "overlord" / "manager") ! MasterAddress(selfAddress)
      (studentsManagerMaster +: runnersMasters).foreach(_ ! msg)

    case msg: Events.NotifyById =>
      studentsManagerMaster forward msg

    /**
     * Starts the masters anew: the slaves connect again with what they run, and the runners
     * masters load the registrations again, starting runners for those that have none.
     */
    case RestartCommand =>
      log.info("Restart")
      context.children.foreach(child => context.stop(context.watch(child)))
      context.become(restarting(context.children.size))
  }

  def restarting(running: Int): Receive = {
    case Terminated(_) if running > 1 =>
      context.become(restarting(running - 1))
    case Terminated(_) =>
      startMasters()
      slaveAddresses.foreach(self ! _)
      unstashAll()
      context.unbecome()
    case _ =>
      stash()
  }
}
