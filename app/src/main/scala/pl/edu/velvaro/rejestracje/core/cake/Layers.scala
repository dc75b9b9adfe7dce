/*
 * Declares cake-pattern layers: each trait exposes one abstract dependency, such as the actor
 * system, configuration, clock, database, storage or a named actor reference, so a component mixes
 * in only the layers it needs and a concrete assembly supplies each value.
 */
package pl.edu.velvaro.rejestracje.core.cake

import scala.concurrent.ExecutionContext

import akka.actor.{ActorRef, ActorRefFactory, ActorSystem}
import akka.event.LoggingAdapter
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient

object Layers {
  /**
   * The actor system, execution context, logger and StatsD client are declared implicit, so mixing
   * in their layers puts them in implicit scope for Future combinators, logging and metrics calls.
   */
  trait SystemLayer {
    implicit def system: ActorSystem
  }

  trait ExecutionContextLayer {
    implicit def executionContext: ExecutionContext
  }

  trait LoggerLayer {
    implicit def log: LoggingAdapter
  }

  trait ActorLayer {
    def self: ActorRef
  }

  trait ActorRefFactoryLayer {
    def actorRefFactory: ActorRefFactory
  }

  trait StatsDClientLayer {
    implicit def statsd: StatsDClient
  }

  trait ActorLookupLayer {
    def actorLookup: ActorLookup
  }

  trait ConfigLayer {
    def config: Config
  }

  trait ClockLayer {
    def clock: Clock
  }

  trait UsosApiClientLayer {
    def usosApiClient: UsosApiClient
  }

  trait DatabaseLayer {
    def database: Database
  }

  trait DataStorageLayer {
    def dataStorage: DataStorage
  }

  /**
   * This and the following layers hand out untyped ActorRefs, so the messages each actor accepts
   * are not checked at compile time.
   */
  trait SchedulerLayer {
    def scheduler: ActorRef
  }

  trait ChannelManagerLayer {
    def channelManager: ActorRef
  }

  trait UsosApiConnectorLayer {
    def usosApiConnector: ActorRef
  }

  trait RegistrationComputerWorkerLayer {
    def registrationComputerWorker: ActorRef
  }

  trait ClusterNodeLayer {
    def clusterNode: ActorRef
  }

  trait MigrationWorkerLayer {
    def migrationWorker: ActorRef
  }

  trait ManagerLayer {
    def manager: ActorRef
  }
}
