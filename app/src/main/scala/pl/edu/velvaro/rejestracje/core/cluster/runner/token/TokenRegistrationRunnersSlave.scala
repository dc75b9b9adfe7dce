/*
 * Supplies the creation hooks for a slave actor that hosts token registration runners. runnerProps
 * builds the Props for one TokenRegistrationRunner, passing the registration id, this actor's own
 * reference and the shared dependencies. getRunnerId maps a runner's ActorRef back to its
 * registration id.
 */
package pl.edu.velvaro.rejestracje.core.cluster.runner.token

import akka.actor.{ActorRef, Props}
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.RegistrationId
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersSlave
import pl.edu.velvaro.rejestracje.core.runner.token.TokenRegistrationRunner
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils._
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

class TokenRegistrationRunnersSlave(
    scheduler: ActorRef,
    registrationComputerWorker: ActorRef,
    database: Database,
    dataStorage: DataStorage,
    actorLookup: ActorLookup,
    clock: Clock,
    statsd: StatsDClient,
    config: Config
) extends RegistrationRunnersSlave[RegistrationId](
    actorLookup, database
) {
    val clusterConfig = config.getConfig("registrations.cluster")
    /**
     * Backoff settings come from the registrations.cluster.backoff config section, and the value
     * is implicit so backoff-using helpers in scope pick it up without being passed it.
     */
    implicit val backoff = new Backoff(clusterConfig.getConfig("backoff"))(system.scheduler, context.dispatcher)

    log.info("Init")

    /**
     * The argument order must match a TokenRegistrationRunner constructor, because classOf-based
     * Props finds the constructor reflectively only when the actor is created, so a mismatch fails
     * at that point rather than at compile time.
     */
    def runnerProps(registrationId: RegistrationId): Props = {
        Props(classOf[TokenRegistrationRunner],
            registrationId, self,
            scheduler,
            registrationComputerWorker,
            database,
            dataStorage,
            actorLookup,
            clock,
            statsd,
            config)
    }
    /**
     * registrationId is not an ActorRef method, so this call resolves through an implicit
     * enrichment in scope.
     */
    def getRunnerId(runner: ActorRef): RegistrationId = runner.registrationId
}
