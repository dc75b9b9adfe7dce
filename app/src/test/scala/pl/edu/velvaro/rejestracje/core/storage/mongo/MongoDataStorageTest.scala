/*
 * Runs the shared storage contract against MongoDataStorage connected to an in-process server
 * started by MongoStandIn, and checks how schema mutations are applied. One lazily built storage
 * serves all tests.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorSystem
import com.timgroup.statsd.NoOpStatsDClient
import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import org.junit.Assert._
import org.junit.Test

import pl.edu.velvaro.rejestracje.core.storage.{DataStorage, DataStorageContract}
import pl.edu.velvaro.rejestracje.stubs.MongoStandIn

class MongoDataStorageTest extends DataStorageContract {
  def storage: DataStorage = MongoDataStorageTest.storage

  /**
   * After init, the schema version equals the number of mutations. A second init leaves it
   * unchanged, and after a reset to 0, init applies the mutations again to reach it.
   */
  @Test def schemaMutationsRunOnceFromTheStoredVersion(): Unit = {
    val storage = MongoDataStorageTest.storage
    val newest = storage.mutations.size
    assertEquals(newest, await(storage.loadSchemaVersion()))
    await(storage.init())
    assertEquals(newest, await(storage.loadSchemaVersion()))
    await(storage.setSchemaVersion(0))
    await(storage.init())
    assertEquals(newest, await(storage.loadSchemaVersion()))
  }
}

object MongoDataStorageTest {
  /** The program's own settings, pointed at an in-process stand-in on a free port. */
  lazy val storage: MongoDataStorage = {
    // Port 0 lets the server take a free port, whose number then replaces the configured nodes.
    val server = MongoStandIn.start(0)
    val config = ConfigFactory.load().getConfig("registrations.mongodb").withValue("nodes",
      ConfigValueFactory.fromIterable(Seq(s"localhost:${server.getLocalAddress.getPort}").asJava))
    val system = ActorSystem("MongoDataStorageTest")
    val storage = new MongoDataStorage(config)(system, system.dispatcher, new NoOpStatsDClient)
    // init is given sixty seconds before tests may use the storage.
    Await.result(storage.init(), 60.seconds)
    storage
  }
}
