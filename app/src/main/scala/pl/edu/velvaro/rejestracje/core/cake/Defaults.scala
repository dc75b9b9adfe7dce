/*
 * Provides the program's concrete implementation of each cake layer as a trait whose self-type
 * names the layers it draws on, so the final assembly must mix in every layer listed. Each value
 * is a lazy val, built on first access, and reading one forces the layers it depends on to be
 * built first. The config cannot exist before the data storage, because it is read from the
 * storage and the call waits for the result. Each actor gets a fixed name under actorRefFactory.
 * The lazy val creates it once, which matters because Akka rejects a second child with the same
 * name.
 */
package pl.edu.velvaro.rejestracje.core.cake

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.event.{Logging, LoggingAdapter}
import com.timgroup.statsd.{NonBlockingStatsDClient, StatsDClient}
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.{ActorContextLookup, ActorLookup}
import pl.edu.velvaro.rejestracje.core.cake.Layers._
import pl.edu.velvaro.rejestracje.core.cluster.{ClusterManagerSlave, ClusterNode}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.slick.mysql.MySQLDatabase
import pl.edu.velvaro.rejestracje.core.migration.MigrationWorker
import pl.edu.velvaro.rejestracje.core.runner.compute.RegistrationComputerWorker
import pl.edu.velvaro.rejestracje.core.runner.token.DirectTokenRegistrationRunner
import pl.edu.velvaro.rejestracje.core.sse.ChannelManager
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraDataStorage
import pl.edu.velvaro.rejestracje.core.storage.mongo.MongoDataStorage
import pl.edu.velvaro.rejestracje.core.time.{Clock, DefaultClock, Scheduler}
import pl.edu.velvaro.rejestracje.core.usosapi.{UsosApiClient, UsosApiConnector}

/**
 * The program's own implementation of each layer. Actors are created through actorRefFactory,
 * so under the overlord they live at /user/overlord/<name>.
 */
object Defaults {
  trait DefaultSystemLayer extends SystemLayer {
    /**
     * Lazy, so the actor system is only started when the first layer reads it, for example the
     * logger, the storage settings or the StatsD client.
     */
    implicit lazy val system: ActorSystem = ActorSystem("rejestracje")
  }

  trait DefaultLoggerLayer extends LoggerLayer {
    this: SystemLayer =>
    implicit lazy val log: LoggingAdapter = Logging(system, "rejestracje")
  }

  trait DefaultActorLookupLayer extends ActorLookupLayer {
    lazy val actorLookup: ActorLookup = new ActorContextLookup
  }

  /**
   * The settings, under the override that the admin's reset keeps in the storage.
   */
  trait DefaultConfigLayer extends ConfigLayer {
    this: SystemLayer with DataStorageLayer with ExecutionContextLayer =>
    /**
     * Blocks the thread that first reads config for up to a minute. Keys in the stored override
     * win and the rest come from the system settings: override x=1 with system x=2, y=3 gives x=1,
     * y=3. A NoSuchElementException means there is no stored override, so the plain settings are
     * used. Any other failure or a timeout is thrown out of Await.result, and the next read of
     * config tries again.
     */
    lazy val config: Config = Await.result(
      dataStorage.loadOverrideConfig()
        .map(_.withFallback(system.settings.config))
        .recover { case _: NoSuchElementException => system.settings.config },
      1.minute)
  }

  trait DefaultStatsDClientLayer extends StatsDClientLayer {
    this: SystemLayer =>
    implicit lazy val statsd: StatsDClient = {
      // Reads the system settings directly, not the override-aware config, so the StatsD client
      // can be built before the storage and its override exist.
      val statsdConfig = system.settings.config.getConfig("registrations.statsd")
      new NonBlockingStatsDClient(statsdConfig.getString("prefix"), statsdConfig.getString("host"), statsdConfig.getInt("port"))
    }
  }

  trait DefaultClockLayer extends ClockLayer {
    lazy val clock: Clock = new DefaultClock
  }

  trait DefaultDatabaseLayer extends DatabaseLayer {
    this: ExecutionContextLayer with StatsDClientLayer =>
    lazy val database: Database = new MySQLDatabase
  }

  /**
   * MongoDB unless registrations.storage says cassandra; built from the settings without the
   * override, which is kept in it.
   */
  trait DefaultDataStorageLayer extends DataStorageLayer {
    this: SystemLayer with ExecutionContextLayer with StatsDClientLayer =>
    lazy val dataStorage: DataStorage = {
      val registrationsConfig = system.settings.config.getConfig("registrations")
      val storage =
        // Only the exact string "cassandra" selects Cassandra; any other value, a typo included,
        // falls through to MongoDB.
        if (registrationsConfig.getString("storage") == "cassandra")
          new CassandraDataStorage(registrationsConfig.getConfig("cassandra"))
        else
          new MongoDataStorage(registrationsConfig.getConfig("mongodb"))
      // Waits up to one minute for init; if init fails or times out, the exception escapes and no
      // storage is handed out.
      Await.result(storage.init(), 1.minute)
      storage
    }
  }

  trait DefaultSchedulerLayer extends SchedulerLayer {
    this: ActorRefFactoryLayer with ClockLayer =>
    lazy val scheduler: ActorRef = actorRefFactory.actorOf(Props(classOf[Scheduler], clock), "scheduler")
  }

  trait DefaultChannelManagerLayer extends ChannelManagerLayer {
    this: ActorRefFactoryLayer with StatsDClientLayer =>
    lazy val channelManager: ActorRef = actorRefFactory.actorOf(Props(classOf[ChannelManager], statsd), "channelManager")
  }

  trait DefaultMigrationWorkerLayer extends MigrationWorkerLayer {
    this: ActorRefFactoryLayer with DatabaseLayer with DataStorageLayer =>
    lazy val migrationWorker: ActorRef =
      actorRefFactory.actorOf(Props(classOf[MigrationWorker], database, dataStorage), "migrationWorker")
  }

  trait DefaultRegistrationComputerWorkerLayer extends RegistrationComputerWorkerLayer {
    this: ActorRefFactoryLayer with StatsDClientLayer with ConfigLayer =>
    lazy val registrationComputerWorker: ActorRef = actorRefFactory.actorOf(
      Props(classOf[RegistrationComputerWorker], statsd, config), "registrationComputerWorker")
  }

  trait DefaultUsosApiConnectorLayer extends UsosApiConnectorLayer {
    this: ActorRefFactoryLayer with StatsDClientLayer with ConfigLayer =>
    lazy val usosApiConnector: ActorRef =
      actorRefFactory.actorOf(Props(classOf[UsosApiConnector], statsd, config), "usosApiConnector")
  }

  trait DefaultUsosApiClientLayer extends UsosApiClientLayer {
    this: UsosApiConnectorLayer with ConfigLayer =>
    lazy val usosApiClient: UsosApiClient = new UsosApiClient(usosApiConnector, config)
  }

  trait DefaultManagerLayer extends ManagerLayer {
    this: ActorRefFactoryLayer with MigrationWorkerLayer with SchedulerLayer with RegistrationComputerWorkerLayer
      with DatabaseLayer with DataStorageLayer with ActorLookupLayer with ClockLayer with StatsDClientLayer
      with ConfigLayer =>
    /**
     * Reading manager builds every actor it receives: the migration worker, the scheduler, the
     * registration computer, the storage and the config with its blocking load.
     */
    lazy val manager: ActorRef = actorRefFactory.actorOf(Props(classOf[ClusterManagerSlave], migrationWorker, scheduler,
      registrationComputerWorker, database, dataStorage, actorLookup, clock, statsd, config), "manager")
  }

  /**
   * The cluster node, and with it the sharding region of the direct token registrations.
   */
  trait DefaultClusterNodeLayer extends ClusterNodeLayer {
    this: SystemLayer with ActorRefFactoryLayer with ManagerLayer with MigrationWorkerLayer with DatabaseLayer
      with DataStorageLayer with ActorLookupLayer with ClockLayer with StatsDClientLayer with ConfigLayer =>
    lazy val clusterNode: ActorRef = {
      // Runs before the ClusterNode actor is created, and only once, because it sits inside the
      // lazy val's initializer.
      DirectTokenRegistrationRunner.initDirectRegistrations(system, database, dataStorage, actorLookup)
      actorRefFactory.actorOf(Props(classOf[ClusterNode], manager, migrationWorker, database, dataStorage, clock,
        statsd, config), "clusterNode")
    }
  }
}
