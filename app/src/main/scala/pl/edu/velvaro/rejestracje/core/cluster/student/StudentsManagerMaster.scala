/*
 * Places student actors on connected slave nodes and hands them to requesters. For each slave it
 * tracks the students still booting, each with a repeating start request that can be cancelled,
 * and the students already active. Until the number of connected slaves matches the address count
 * from SlaveAddresses, every other message is stashed; then the stash is replayed and the actor
 * goes online. GetStudent callers wait in waitingForStudent until a ReturnStudent for that user
 * arrives, whether from a slave or from this actor. Losing a slave or a student clears its entries
 * and its placement in the deployer.
 */
package pl.edu.velvaro.rejestracje.core.cluster.student

import scala.concurrent.duration._

import akka.actor._

import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.Common
import pl.edu.velvaro.rejestracje.core.StudentsManager
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManager
import pl.edu.velvaro.rejestracje.core.cluster.Deployer
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.event.Events
import pl.edu.velvaro.rejestracje.core.student.Student
import pl.edu.velvaro.rejestracje.core.utils.Utils

object StudentsManagerMaster {
  case class ConnectSlave(slave: ActorRef,
                          students: Map[UserId, ActorRef])

  case object GetStats
  case class ReturnStats(students: Map[String, Set[UserId]])

  /**
   * A user id leaves bootingStudents when its ReturnStudent is handled and is then added to
   * activeStudents.
   */
  private[StudentsManagerMaster] case class SlaveState(
      bootingStudents: Map[UserId, Cancellable],
      activeStudents: Map[UserId, ActorRef])
}
final class StudentsManagerMaster(selfAddress: Address,
                                  config: Config)
    extends Actor with ActorLogging with Stash {
  import Utils._
  import ClusterManager._
  import StudentsManager._
  import StudentsManagerMaster._
  import context._

  var slaves = Map.empty[ActorRef, SlaveState]
  /**
   * The default lets a user with no pending requesters be read as an empty set instead of failing.
   */
  var waitingForStudent = Map.empty[UserId, Set[ActorRef]]
      .withDefaultValue(Set.empty)
  val deployer = new Deployer[UserId](
    config getConfig "registrations.student.deploy"
  )

  override val supervisorStrategy = Utils.escalatingInitializationStrategy
  log.info("Init")

  /**
   * This is the behaviour before any SlaveAddresses arrives: slaves can already connect or
   * terminate, and they count toward the later size check.
   */
  def receive = receiveSlaveAddresses orElse {
    case ConnectSlave(slave, students) =>
      connectSlave(slave, students)
    // A student's termination waits in the stash until online.
    case Terminated(slave) if slaves contains slave =>
      slaveTerminated(slave)
    case _ =>
      stash()
  }

  def receiveSlaveAddresses: Receive = {
    case SlaveAddresses(addresses) =>
      log.info(s"Starting with ${addresses.size} slaves")
      // Only the counts are compared. For example, two addresses and two slaves that connected
      // early lead straight to online.
      if (addresses.size == slaves.size) {
        log.info("Online")
        unstashAll()
        become(online)
      } else
        // The size is checked again after each connect or loss. A newer SlaveAddresses replaces
        // this behaviour and uses its own count.
        become(receiveSlaveAddresses orElse {
          case ConnectSlave(slave, students) =>
            connectSlave(slave, students)
            if (addresses.size == slaves.size) {
              log.info("Online")
              unstashAll()
              become(online)
            }
          case Terminated(slave) if slaves contains slave =>
            slaveTerminated(slave)
            if (addresses.size == slaves.size) {
              log.info("Online")
              unstashAll()
              become(online)
            }
          case _ =>
            stash()
        })
  }

  def online: Receive = {
    case SlaveAddresses(addresses) =>
      log.info(s"Now has ${addresses.size} slaves")

    case ConnectSlave(slave, students) =>
      if (students.nonEmpty)
        log.warning(
          s"ConnectSlave ${addressHost(slave.path.address, selfAddress)} " +
            "with some students"
        )
      connectSlave(slave, students)
    case Terminated(slave) if slaves contains slave =>
      slaveTerminated(slave)

    // The sender's own address is the placement hint when it has global scope, which means it is
    // remote. Otherwise this node's address is used.
    case GetStudent(userId) =>
      waitingForStudent += userId -> (waitingForStudent(userId) + sender)
      ensureStudent(userId, Some(sender.path.address).filter(_.hasGlobalScope)
                                                     .getOrElse(selfAddress))
    // This comes either from a slave that finished booting or from ensureStudent for a student
    // that is already active. Only the booting case watches the student and moves it to active.
    // Every waiting requester gets the reply in both cases.
    case sr @ ReturnStudent(student) =>
      val userId = student.userId
      for {
        (slave, slaveState) <- slaves.find(_._2.bootingStudents contains userId)
      } {
        watch(student)
        slaveState.bootingStudents.get(userId).map(_.cancel())
        slaves += slave -> slaveState.copy(
          bootingStudents = slaveState.bootingStudents - userId,
          activeStudents = slaveState.activeStudents + (userId -> student)
        )
      }

      waitingForStudent(userId).foreach(_ ! sr)
      waitingForStudent -= userId

    // Forwarding keeps the original sender, so the student can answer it. If no student is active,
    // the master acks the logout itself.
    case LogoutRequest(userSession) =>
      val userId = userSession.userId
      slaves.find(_._2.activeStudents contains userId) match {
        case Some((slave, slaveState)) =>
          slaveState.activeStudents(userId) forward Student.Logout(userSession.sessionId)
        case None =>
          sender ! Common.Ack
      }
    // Any watched actor that is not a slave is a student. Requesters still waiting for it are
    // dropped without a reply.
    case Terminated(student) =>
      val userId = student.userId
      log.debug(s"Terminated($userId)")
      slaves = slaves.transformValues { state =>
        state.copy(
          activeStudents = state.activeStudents - userId
        )
      }
      waitingForStudent -= userId
      deployer.undeploy(userId)

    // The notification is forwarded to every slave and keeps its original sender.
    case ntfId: Events.NotifyById =>
      slaves.keys.foreach(_ forward ntfId)

    case GetStats =>
      sender ! ReturnStats(slaves.map {
        case (slave, SlaveState(bootingStudents, activeStudents)) =>
          addressHost(slave.path.address, selfAddress) ->
            (bootingStudents.keySet ++ activeStudents.keySet)
      })

  }


  def connectSlave(slave: ActorRef,
                   students: Map[UserId, ActorRef]): Unit = {
    // A repeated connect from the same slave reference is acked again without resetting its state.
    if (slaves contains slave)
      slave ! Common.Ack
    else {
      val slaveAddress = slave.path.address
      // The same address under a new reference means the old one's termination has not been
      // handled yet. No Ack is sent in that case.
      if (slaves exists (_._1.path.address == slaveAddress))
        log.warning(s"Slave ${addressHost(slaveAddress, selfAddress)} " +
                     "trying to reconnect too early")
      else {
        slave ! Common.Ack

        log.info(s"New slave ${addressHost(slaveAddress, selfAddress)} " +
                 s"with ${students.size} students")
        slaves += slave -> SlaveState(Map.empty, students)
        watch(slave)
        // Its running students are watched too, so that their termination removes them.
        students.values.foreach(watch)
        deployer.addAddress(slaveAddress,
                            students.keySet)
      }
    }
  }
  /**
   * slaves(slave) throws if the slave is unknown, so every caller checks membership first.
   */
  def slaveTerminated(slave: ActorRef): Unit = {
    val slaveState = slaves(slave)
    slaves -= slave
    slaveState.bootingStudents.values.foreach(_.cancel())

    val slaveAddress = slave.path.address
    deployer.removeAddress(slaveAddress)
    val students =
      slaveState.bootingStudents.keySet ++
      slaveState.activeStudents.keySet
    log.warning(s"Lost slave ${addressHost(slaveAddress, selfAddress)} " +
                s"with ${students.size} students")
    // Requesters waiting for the lost students get no reply.
    waitingForStudent = waitingForStudent -- students
  }
  def ensureStudent(userId: UserId,
                    originAddress: Address): Unit = {
    // For an active student, replying through self reuses the ReturnStudent path, which notifies
    // every waiter.
    slaves.find(_._2.activeStudents contains userId) match {
      case Some((_, slaveState)) => // active on some slave
        self ! ReturnStudent(slaveState.activeStudents(userId))
      case None =>
        // The request from the booting student will end in a ReturnStudent, and that reply will
        // reach the new waiter.
        if (slaves exists (_._2.bootingStudents contains userId)) {
          ()
        } else {
          // spawn, retrying the start request until the student reports back
          val slaveAddress = deployer.deploy(userId,
                                             prefer = Some(originAddress))
          log.debug(s"Starting student $userId" +
                    s" on ${addressHost(slaveAddress, selfAddress)}")
          // This assumes the deployer only returns addresses of slaves present in slaves.
          val (slave, slaveState) =
            slaves.find(_._1.path.address == slaveAddress).get
          // The first StartStudent is sent at once and then repeated every 3 seconds. It stops
          // when ReturnStudent or slaveTerminated cancels it.
          val cancel = system.scheduler.schedule(
            initialDelay = Duration.Zero,
            interval = 3.seconds,
            receiver = slave,
            message = StudentsManagerSlave.StartStudent(userId)
          )
          slaves += slave -> slaveState.copy(
            bootingStudents = slaveState.bootingStudents + (userId -> cancel)
          )
        }
    }
  }
}
