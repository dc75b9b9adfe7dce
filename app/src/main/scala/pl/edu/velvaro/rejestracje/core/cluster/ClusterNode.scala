/*
 * Runs on each cluster node: it tracks which members are up, hosts a singleton-managed
 * ClusterManagerMaster, and uses a proxy to reach the master wherever it runs. At construction it
 * sends Start to the slave and pings the proxy every 10 seconds until a Pong identifies the
 * master. It then watches the master, and the master's Terminated restarts the pinging. Membership
 * events and master discovery both call updateClusterState, which forwards member addresses only
 * from the node hosting the master, with a majority up.
 */
package pl.edu.velvaro.rejestracje.core.cluster

import scala.concurrent.duration._
import scala.language.postfixOps

import akka.actor.{Actor, ActorLogging, ActorRef, Address, Cancellable, OneForOneStrategy, Props, Stash, Terminated}
import akka.cluster.ClusterEvent._
import akka.cluster.metrics.ClusterMetricsChanged
import akka.cluster.singleton._
import akka.cluster.{Cluster, Member}
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManagerMaster.{Ping, Pong, Stop}
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManagerSlave.Start
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils

class ClusterNode(clusterManagerSlave: ActorRef, migrationWorker: ActorRef, database: Database,
                  dataStorage: DataStorage, clock: Clock, statsd: StatsDClient, config: Config)
  extends Actor with ActorLogging with Stash {
  import ClusterManager._
  import context._

  val clusterConfig: Config = config.getConfig("registrations.cluster")
  val numberOfNodes: Int = clusterConfig.getInt("number-of-nodes")

  val cluster: Cluster = Cluster(system)
  val selfAddress: Address = cluster.selfAddress
  val clusterManagerMasterSingleton: ActorRef = context.actorOf(
    ClusterSingletonManager.props(
      Props(classOf[ClusterManagerMaster], migrationWorker, selfAddress, database, dataStorage, clock, statsd, config),
      Stop, ClusterSingletonManagerSettings(system)
    ),
    "clusterManagerMasterSingleton"
  )
  /**
   * The proxy path must match where the singleton manager above lives, so this actor has to be
   * created as /user/overlord/clusterNode; renaming either side breaks master lookup.
   */
  val clusterManagerMasterProxy: ActorRef = context.actorOf(
    ClusterSingletonProxy.props("/user/overlord/clusterNode/clusterManagerMasterSingleton",
      ClusterSingletonProxySettings(system)),
    name = "clusterManagerMasterProxy"
  )

  var clusterManagerMaster: Option[ActorRef] = None
  var members: Set[Member] = Set()
  var cancelPing: Option[Cancellable] = None

  override def preStart(): Unit = {
    super.preStart()
    // InitialStateAsEvents replays already-up members as MemberUp events, so members fills in even
    // for nodes that joined before this actor started.
    cluster.subscribe(self, InitialStateAsEvents, classOf[ClusterDomainEvent])
  }

  override def postStop(): Unit = {
    cluster.unsubscribe(self)
    super.postStop()
  }

  override val supervisorStrategy: OneForOneStrategy = Utils.escalatingInitializationStrategy

  log.info("Init")
  clusterManagerSlave ! Start
  lookupClusterManagerMaster()

  def receive: Receive = {

    case LeaderChanged(leader) =>
      val leaderHost = leader.fold("<none>")(Utils.addressHost(_, selfAddress))
      log.info(s"Leader changed: $leaderHost")

    case RoleLeaderChanged(role, leader) =>
      val leaderHost = leader.fold("<none>")(Utils.addressHost(_, selfAddress))
      log.info(s"Role $role leader changed: $leaderHost")

    case MemberUp(member) =>
      log.info(s"Member up: $member")
      members += member
      updateClusterState()

    case MemberExited(member) =>
      log.info(s"Member exited: $member")

    case MemberRemoved(member, previousStatus) =>
      log.info(s"Member removed: $member after $previousStatus")
      members -= member
      // Integer division makes this an exact match, e.g. with 5 configured nodes 5 / 2 = 2, so the
      // node terminates when removals leave exactly 2 members.
      if (members.size == numberOfNodes / 2) {
        // the cluster has lost its majority, so this node shuts down
        log.warning("Too few members, exiting")
        system.terminate()
      } else {
        updateClusterState()
      }

    case ReachableMember(member) =>
      log.info(s"Reachable member: $member")

    case UnreachableMember(member) =>
      log.info(s"Unreachable member: $member")

    case _: ClusterMetricsChanged =>
    // ignore

    case Pong if cancelPing.isDefined =>
      log.info(s"Pong from ${Utils.addressHost(sender().path.address, selfAddress)}")
      cancelPing.map(_.cancel())
      cancelPing = None
      clusterManagerMaster = Some(watch(sender()))
      updateClusterState()

    case Terminated(x) if clusterManagerMaster.contains(x) =>
      log.warning("ClusterManagerMaster terminated, looking up new instance")
      clusterManagerMaster = None
      lookupClusterManagerMaster()
  }

  def lookupClusterManagerMaster(): Unit = {
    // A zero initial delay sends the first Ping at once, and repeats continue until a Pong cancels
    // this schedule.
    cancelPing = Some(system.scheduler.schedule(Duration.Zero, 10 seconds, clusterManagerMasterProxy, Ping))
  }

  def updateClusterState(): Unit = {
    val masterAddress = clusterManagerMaster.map(_.path.address)
    val masterHost = masterAddress.fold("<none>")(Utils.addressHost(_, selfAddress))
    log.info(s"Members: ${members.size} out of $numberOfNodes, master: $masterHost")
    // The master's path address equals this node's only when the master runs here. With 3
    // configured nodes, at least 2 members must be up before addresses are sent.
    if (masterAddress.contains(self.path.address) && members.size > numberOfNodes / 2) {
      clusterManagerMaster.foreach(_ ! SlaveAddresses(members.map(_.address)))
    }
  }
}
