/*
 * Runs the per-node manager actor. It stashes every message until Start, then creates the
 * students, time, token-runner and exam-runner children and switches to the started behaviour. In
 * that behaviour it passes the master's address to all four children, forwards student and time
 * commands, and answers the Manager commands. The singleton master is reached through masterPath,
 * built from the last MasterAddress received or, before one arrives, from this node's own address.
 * Cluster stats are gathered by asking the three masters and every member's channel manager.
 */
package pl.edu.velvaro.rejestracje.core.cluster

import scala.concurrent.Future
import scala.concurrent.duration._

import akka.actor._
import akka.cluster.Cluster
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.{ActorLookup, StudentsManager}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.Manager._
import pl.edu.velvaro.rejestracje.core.TimeManager.SetNowCommand
import pl.edu.velvaro.rejestracje.core.cluster.runner.{RegistrationRunnersMaster, RegistrationRunnersSlave}
import pl.edu.velvaro.rejestracje.core.cluster.runner.exam.ExamRegistrationRunnersSlave
import pl.edu.velvaro.rejestracje.core.cluster.runner.token.TokenRegistrationRunnersSlave
import pl.edu.velvaro.rejestracje.core.cluster.student.{StudentsManagerMaster, StudentsManagerSlave}
import pl.edu.velvaro.rejestracje.core.cluster.time.TimeManagerSlave
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamId, RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.sse.ChannelManager
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils

object ClusterManagerSlave {
  /**
   * Until Start arrives every other message is stashed, so callers may send commands before the
   * children exist.
   */
  case object Start
}

/**
 * The node's manager: parent of the node's slaves (students, time, exam and token runners), which
 * it starts on Start and tells where their masters are. It answers the Manager commands.
 */
class ClusterManagerSlave(
  migrationWorker: ActorRef,
  scheduler: ActorRef,
  registrationComputerWorker: ActorRef,
  database: Database,
  dataStorage: DataStorage,
  actorLookup: ActorLookup,
  clock: Clock,
  statsd: StatsDClient,
  config: Config
) extends Actor with ActorLogging with Stash {
  import ClusterManager._
  import ClusterManagerSlave._
  import context.dispatcher

  override val supervisorStrategy = Utils.escalatingInitializationStrategy

  /**
   * The five-second limit applies to every ask made in clusterStats.
   */
  implicit val timeout: Timeout = Timeout(5.seconds)
  val selfAddress: Address = Cluster(context.system).selfAddress
  /**
   * Stays None until the master announces itself; until then restarts and stats are sent to a
   * singleton path on this node's own address.
   */
  var masterAddress: Option[Address] = None

  def receive: Receive = {
    case Start =>
      log.info("Start")
      val studentsManager = context.actorOf(
        Props(classOf[StudentsManagerSlave], database, dataStorage, actorLookup, statsd, config), "studentsManager")
      val timeManager = context.actorOf(Props(classOf[TimeManagerSlave], actorLookup, config), "timeManager")
      val runners = Seq(
        context.actorOf(Props(classOf[TokenRegistrationRunnersSlave], scheduler, registrationComputerWorker,
          database, dataStorage, actorLookup, clock, statsd, config), "tokenRegistrationRunners"),
        context.actorOf(Props(classOf[ExamRegistrationRunnersSlave], migrationWorker, scheduler,
          registrationComputerWorker, database, dataStorage, actorLookup, clock, statsd, config), "examRegistrationRunners"))
      // Unstashing before become is fine: stashed messages go back to the front of the mailbox and
      // are only processed once the started behaviour is in place.
      unstashAll()
      context.become(started(studentsManager, timeManager, runners))
    case _ =>
      stash()
  }

  def started(studentsManager: ActorRef, timeManager: ActorRef, runners: Seq[ActorRef]): Receive = {
    case msg @ MasterAddress(address) =>
      masterAddress = Some(address)
      (studentsManager +: timeManager +: runners).foreach(_ ! msg)

    case Ack => // the time manager is online

    case msg: StudentsManager.GetStudent =>
      studentsManager forward msg
    case msg: StudentsManager.LogoutRequest =>
      studentsManager forward msg
    case msg: SetNowCommand =>
      timeManager forward msg

    case GetConfigCommand =>
      // Replies with the Config this actor was built with; a later ResetCommand stores a new
      // override but does not change this value.
      sender() ! config

    case GetClusterStatsCommand =>
      // sender() is read now, while the GetClusterStats message is being handled, so the result
      // goes to the right requester even though the future completes later.
      clusterStats() pipeTo sender()

    case RestartCommand =>
      restart(runners)
      // The Ack goes out at once and does not wait for the runners or the master to finish
      // restarting.
      sender() ! Ack

    case ResetCommand(overrideConfig) =>
      // The Ack, and the restart, come only after the override is stored. If storing fails, pipeTo
      // sends the requester a Status.Failure and nothing is restarted.
      dataStorage.setOverrideConfig(overrideConfig).map { _ =>
        restart(runners)
        Ack
      } pipeTo sender()
  }

  /**
   * The runners here start over from their stored states, and the masters anew, so that
   * registrations that have no runner yet get one.
   */
  def restart(runners: Seq[ActorRef]): Unit = {
    // The local runner slaves reboot from their stored states, and then the master is told to stop
    // and recreate its children.
    runners.foreach(_ ! RegistrationRunnersSlave.RebootRunners)
    context.actorSelection(masterPath) ! RestartCommand
  }

  def masterPath: ActorPath = RootActorPath(masterAddress.getOrElse(selfAddress)) / "user" / "overlord" /
    "clusterNode" / "clusterManagerMasterSingleton" / "singleton"

  def master(name: String): ActorSelection = context.actorSelection(masterPath / name)

  /**
   * Every member of the cluster with what its slaves run and the channels it holds; a master that
   * cannot be asked leaves its part empty (None for the runners).
   */
  def clusterStats(): Future[ClusterStats] = {
    // Any failure, whether a timeout or a reply of another type (a MatchError), yields None. The
    // cast is unchecked because of erasure.
    def runners[T](name: String): Future[Option[Map[String, Set[T]]]] =
      (master(name) ? RegistrationRunnersMaster.GetStats)
        .map { case RegistrationRunnersMaster.ReturnStats(stats) => Some(stats.asInstanceOf[Map[String, Set[T]]]) }
        .recover { case _ => None }
    // A snapshot of the members at call time; nodes that join later are missing from this report.
    val members = Cluster(context.system).state.members.map(_.address)
    // The three master asks run one after another, each starting when the previous one completes,
    // so a slow master can delay the whole reply by up to 15 seconds. The channel-manager asks
    // then run in parallel.
    for {
      exams <- runners[ExamId]("examRegistrationRunnersMaster")
      tokens <- runners[RegistrationId]("tokenRegistrationRunnersMaster")
      students <- (master("studentsManagerMaster") ? StudentsManagerMaster.GetStats)
        .mapTo[StudentsManagerMaster.ReturnStats].map(_.students).recover { case _ => Map.empty[String, Set[UserId]] }
      channels <- Future.traverse(members.toSeq) { address =>
        (context.actorSelection(RootActorPath(address) / "user" / "overlord" / "channelManager") ? ChannelManager.GetStats)
          .mapTo[ChannelManager.ReturnStats]
          .map(stats => Utils.addressHost(address, selfAddress) -> stats.channels.map { case (k, v) => k.toString -> v })
          .recover { case _ => Utils.addressHost(address, selfAddress) -> Map.empty[String, Set[Int]] }
      }
    } yield {
      val channelsByNode = channels.toMap
      // The node list is the union of member hosts and the hosts the students master reports, so a
      // host known only to the students master still gets an entry.
      val nodes = members.map(Utils.addressHost(_, selfAddress)) ++ students.keySet
      ClusterStats(nodes.map { node =>
        // Exams and tokens stay None when their master could not be asked, but become Some(empty
        // set) when the master answered and simply has nothing for this node.
        node -> NodeStats(
          exams.map(_.getOrElse(node, Set.empty)),
          tokens.map(_.getOrElse(node, Set.empty)),
          students.getOrElse(node, Set.empty),
          channelsByNode.getOrElse(node, Map.empty))
      }.toMap)
    }
  }
}
