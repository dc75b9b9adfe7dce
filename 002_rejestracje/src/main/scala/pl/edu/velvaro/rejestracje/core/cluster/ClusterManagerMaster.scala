package pl.edu.velvaro.rejestracje.core.cluster

import akka.actor._
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.cluster.runner.exam.ExamRegistrationRunnersMaster
import pl.edu.velvaro.rejestracje.core.cluster.runner.token.TokenRegistrationRunnersMaster
import pl.edu.velvaro.rejestracje.core.cluster.student.StudentsManagerMaster
import pl.edu.velvaro.rejestracje.core.cluster.time.TimeManagerMaster
import pl.edu.velvaro.rejestracje.core.database.Database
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
) extends Actor with ActorLogging {
  import ClusterManager._
  import ClusterManagerMaster._

  override val supervisorStrategy = Utils.escalatingInitializationStrategy

  val studentsManagerMaster = context.actorOf(
    Props(classOf[StudentsManagerMaster], selfAddress, config), "studentsManagerMaster")
  val timeManagerMaster = context.actorOf(
    Props(classOf[TimeManagerMaster], dataStorage), "timeManagerMaster")
  val examRegistrationRunnersMaster = context.actorOf(
    Props(classOf[ExamRegistrationRunnersMaster], migrationWorker, selfAddress, database, dataStorage, config),
    "examRegistrationRunnersMaster")
  val tokenRegistrationRunnersMaster = context.actorOf(
    Props(classOf[TokenRegistrationRunnersMaster], selfAddress, database, config),
    "tokenRegistrationRunnersMaster")

  log.info("Init")

  def receive: Receive = {
    case Ping =>
      sender() ! Pong

    case Stop =>
      context.stop(self)

    case msg @ SlaveAddresses(addresses) =>
      for (address <- addresses)
        context.actorSelection(RootActorPath(address) / "user" / "overlord" / "manager") ! MasterAddress(selfAddress)
      Seq(studentsManagerMaster, examRegistrationRunnersMaster, tokenRegistrationRunnersMaster).foreach(_ ! msg)

    case msg: Events.NotifyById =>
      studentsManagerMaster forward msg
  }
}
