/*
 * Owns a set of Student child actors and registers with a master actor found at a fixed path under
 * the address carried by MasterAddress. Messages arriving before the master acknowledges are
 * stashed, then replayed when the actor switches to online handling. Online, it starts students
 * when the master asks and keeps a map of user id to child, pruned as children terminate. Exam
 * notifications reach only students the database lists for that exam, GetStudent and LogoutRequest
 * go to the master, and the student count is sent to StatsD as a gauge.
 */
package pl.edu.velvaro.rejestracje.core.cluster.student

import akka.actor._
import akka.pattern._
import akka.util.Timeout
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.StudentsManager._
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManager.MasterAddress
import pl.edu.velvaro.rejestracje.core.cluster.student.StudentsManagerMaster.ConnectSlave
import pl.edu.velvaro.rejestracje.core.cluster.student.StudentsManagerSlave.StartStudent
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamId, RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.Student
import pl.edu.velvaro.rejestracje.core.event.Events.NotifyById
import pl.edu.velvaro.rejestracje.core.utils.Utils._
import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

import scala.concurrent.duration._

class StudentsManagerSlave(
  database: Database,
  dataStorage: DataStorage,
  actorLookup: ActorLookup,
  statsd: StatsDClient,
  config: Config)
  extends Actor with ActorBackoff with ActorLogging with Stash {
  import context.dispatcher

  val system = context.system
  val clusterConfig = config.getConfig("registrations.cluster")
  implicit val backoff = new Backoff(clusterConfig.getConfig("backoff"))(system.scheduler, implicitly)
  var master: ActorRef = _
  /**
   * Marked volatile because reportStats also reads it from the scheduler's thread, not only from
   * the actor.
   */
  @volatile var students = Map[UserId, ActorRef]()
  val cancelReportStats =
    // Starts at once and repeats every minute; cancelled in postStop so it stops reporting after
    // the actor stops.
    system.scheduler.schedule(Duration.Zero, 1.minute)(reportStats())

  override val supervisorStrategy = Utils.escalatingInitializationStrategy

  log.info("Init")

  override def postStop() = {
    cancelReportStats.cancel()
    super.postStop()
  }

  // Until the master is known, everything else waits in the stash
  override def receive =
    receiveMasterAddress orElse {
      case _ => stash()
    }

  def receiveMasterAddress: Receive = {
    case MasterAddress(address) =>
      log.info(s"MasterAddress($address)")
      // Each new address restarts the retry delays from the beginning.
      backoff.reset()
      connectSlaveThen(address) {
        log.info("Online")
        unstashAll()
        context become online
      }
  }

  def connectSlaveThen(address: Address)(next: => Unit): Unit = actorBackoff("Connect slave") {
    implicit val timeout = Timeout(5.seconds)
    // Sends the current students map along so the master learns which students this actor already
    // holds.
    actorLookup.myAsk(
      RootActorPath(address) / "user" / "overlord" / "clusterNode" /
        "clusterManagerMasterSingleton" / "singleton" / "studentsManagerMaster",
      ConnectSlave(self, students)
    ) pipeTo self
  } {
    case Ack =>
      // The replying actor becomes the only sender whose StartStudent is obeyed.
      master = sender
      next
  } (receiveMasterAddress, logAsError = {
    // Ask timeouts are expected while the master is unreachable, so only other failures are logged
    // as errors.
    case _: AskTimeoutException => false
    case _ => true
  })

  /**
   * Still accepts MasterAddress so it can reconnect when a new master address arrives.
   */
  def online: Receive = receiveMasterAddress orElse {
    case StartStudent(userId) =>
      if (sender == master) {
        log.debug(s"StartStudent($userId)")
        // getOrElse takes its default by name, so a child is only created when the user has none,
        // and no duplicate child name is attempted.
        val student = students.getOrElse(userId, startStudent(userId))
        master ! ReturnStudent(student)
      } else {
        log.debug(s"StartStudent($userId) from old master, ignore")
      }

    case Terminated(student) =>
      val userId = student.userId
      log.debug(s"Terminated($userId)")
      students -= userId
      reportStats()

    case NotifyById(examId: ExamId, msg) =>
      // Captures the map and the sender before the callbacks run, since the future completes off
      // the actor's thread.
      val (current, origin) = (students, sender())
      database
        .loadStudentsForExam(examId)
        .map { userIds =>
          // User ids with no live student here are skipped.
          userIds.flatMap(current.get)
        }
        .recover {
          case error =>
            log.error(error, s"Could not load students for exam $examId")
            // If loading fails, every local student gets the message instead.
            current.values
        }
        .map { _.foreach(_.tell(msg, origin)) }

    case NotifyById(_: RegistrationId, msg) =>
      // forward keeps the original sender as the reply target.
      students.values.foreach(_ forward msg)

    case msg: GetStudent =>
      master forward msg

    case msg: LogoutRequest =>
      master forward msg
  }

  def startStudent(userId: UserId): ActorRef = {
    // Watching ensures a Terminated message arrives, which removes the entry from students.
    val student = context.watch(context.actorOf(
      Props(classOf[Student], database, dataStorage, config),
      userId.toString
    ))
    students += userId -> student
    reportStats()
    student
  }

  def reportStats(): Unit =
    statsd.gauge("student.count", students.size)
}

object StudentsManagerSlave {
  case class StartStudent(userId: UserId)
}
