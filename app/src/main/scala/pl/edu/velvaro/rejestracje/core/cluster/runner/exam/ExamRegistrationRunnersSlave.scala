/*
 * Builds exam registration runners on the slave side. runnerProps creates the Props for one
 * ExamRegistrationRunner per exam id, passing this slave as self together with the shared workers,
 * database, storage, lookup, clock, statsd client and config. getRunnerId maps a runner reference
 * back to its exam id.
 */
package pl.edu.velvaro.rejestracje.core.cluster.runner.exam

import akka.actor.{ ActorRef => AkkaActorRef, Props }
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersSlave
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.ExamId
import pl.edu.velvaro.rejestracje.core.runner.exam.ExamRegistrationRunner
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils.ActorRefWithId
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

class ExamRegistrationRunnersSlave(
  migrationWorker: AkkaActorRef,
  scheduler: AkkaActorRef,
  registrationComputerWorker: AkkaActorRef,
  database: Database,
  dataStorage: DataStorage,
  actorLookup: ActorLookup,
  clock: Clock,
  statsd: StatsDClient,
  config: Config
) extends RegistrationRunnersSlave[ExamId](actorLookup, database) {

  import context.dispatcher

  val clusterConfig = config getConfig "registrations.cluster"
  /**
   * Reads backoff settings from registrations.cluster.backoff, the same config path the master
   * uses.
   */
  implicit val backoff = new Backoff(clusterConfig getConfig "backoff")(system.scheduler, implicitly)

  log.info("Init")

  override def runnerProps(examId: ExamId) =
    // Props built from classOf creates the actor reflectively, so these arguments must match the
    // ExamRegistrationRunner constructor in order and type, or creation fails at runtime.
    Props(
      classOf[ExamRegistrationRunner], examId, self, migrationWorker, scheduler,
      registrationComputerWorker, database, dataStorage, actorLookup, clock, statsd, config
    )
  override def getRunnerId(runner: AkkaActorRef): ExamId = runner.examId
}
