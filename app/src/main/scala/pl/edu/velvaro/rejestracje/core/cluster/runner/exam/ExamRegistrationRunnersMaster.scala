/*
 * Brings exam registration runners online at start-up on the master side. start first runs
 * migrateThen, which asks the migration worker to migrate active examination sessions. Once
 * MigrationDone arrives, loadExamsThen loads exam ids from the database and starts runners. Only
 * then does the actor unstash and switch to online. Each step's request goes through actorBackoff,
 * its reply is piped back to self, and the partial function that follows it handles that reply.
 */
package pl.edu.velvaro.rejestracje.core.cluster.runner.exam

import scala.concurrent.duration._

import akka.actor.Address
import akka.actor.{ ActorRef => AkkaActorRef }
import akka.pattern.{ ask, pipe }
import akka.util.Timeout
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.cluster.Deployer
import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersMaster
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.ExamId
import pl.edu.velvaro.rejestracje.core.migration.MigrationWorker
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.utils.Utils.ActorRefWithId
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

class ExamRegistrationRunnersMaster(
  migrationWorker: AkkaActorRef,
  selfAddress: Address,
  database: Database,
  dataStorage: DataStorage,
  config: Config
) extends RegistrationRunnersMaster[ExamId](selfAddress) with Utils.ActorBackoff {

  import context.dispatcher

  val registrationsConfig = config getConfig "registrations"
  val clusterConfig = registrationsConfig getConfig "cluster"
  val examConfig = registrationsConfig getConfig "exam"

  /**
   * Built from the cluster's backoff settings and the system scheduler, and kept implicit so calls
   * in scope that take a Backoff pick it up.
   */
  implicit val backoff = new Backoff(clusterConfig getConfig "backoff")(context.system.scheduler, implicitly)
  override val deployer = new Deployer[ExamId](examConfig getConfig "deploy")

  log.info("Init")

  override def start(): Unit = {
    log.info("Start")
    // The nesting fixes the order: exams are loaded only after migration is done, and the actor
    // goes online only after that.
    migrateThen {
      loadExamsThen {
        log.info("Online")
        // Unstashing before become still works, because the unstashed messages go back to the
        // mailbox and are handled by online.
        unstashAll()
        context.become(online)
      }
    }
  }

  def migrateThen(next: => Unit): Unit = actorBackoff("Migrate active examination sessions") {
    implicit val timeout: Timeout = new Timeout(10.minutes)

    // The ask waits up to ten minutes, and whatever comes back is piped to self for the handler
    // below.
    migrationWorker ? MigrationWorker.MigrateActiveExaminationSessions pipeTo self
  } {
    case MigrationWorker.MigrationDone =>
      next
  }()

  def loadExamsThen(next: => Unit): Unit = actorBackoff("Load exams") {
    database.loadExamsInActiveExaminationSessions() pipeTo self
  } {
    case receivedExamsIds: Set[ExamId] =>
      val oldExamsIds =
        // Collects the exam ids already booting or active on any slave, so a repeated load does
        // not start a duplicate runner.
        slaves.values.flatMap(slave => slave.bootingRunners.keySet ++ slave.activeRunners.keySet)

      // For example, if the database returns {1, 2, 3}, one slave is booting 2 and another runs 3,
      // then only 1 is started.
      val newExamsIds = receivedExamsIds -- oldExamsIds

      newExamsIds foreach startRunner
      next
  }()

  /**
   * The id is read from the actor reference through the examId extension from ActorRefWithId.
   */
  override def getRunnerId(runner: AkkaActorRef): ExamId = runner.examId
}
