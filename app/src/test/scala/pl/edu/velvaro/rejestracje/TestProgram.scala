package pl.edu.velvaro.rejestracje

import java.net.ServerSocket

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.Try

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.cluster.Cluster
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.pattern.ask
import akka.stream.ActorMaterializer
import com.timgroup.statsd.NoOpStatsDClient
import akka.util.Timeout
import com.typesafe.config.ConfigFactory

import pl.edu.velvaro.rejestracje.core.cluster.runner.{RegistrationRunnersMaster, RegistrationRunnersSlave}
import pl.edu.velvaro.rejestracje.core.database.TestDatabase
import pl.edu.velvaro.rejestracje.core.storage.mongo.MongoDataStorage
import pl.edu.velvaro.rejestracje.stubs.{CasServer, MongoStandIn, UsersApiServer}

/**
 * The whole program as Application starts it, for the tests: a one-node cluster whose overlord
 * serves HTTP on a free port, over its own test database (created by scripts/test.sh) and the
 * MongoDB, CAS and users-API stand-ins in this process. One program serves every test class, so
 * each test uses ids of its own.
 */
object TestProgram {
  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  val httpPort: Int = freePort()
  lazy val database = TestDatabase.connect(TestDatabase.name + "_program")

  lazy val system: ActorSystem = {
    val mongo = MongoStandIn.start(0).getLocalAddress.getPort
    val cas = CasServer.start(0).getAddress.getPort
    val usersApi = UsersApiServer.start(0).getAddress.getPort
    database
    val config = ConfigFactory.parseString(s"""
      registrations.mongodb.nodes = ["localhost:$mongo"]
      registrations.service.port = $httpPort
      registrations.service.safe-origins = ["http://localhost:3000"]
      registrations.service-availability.frequency = 1
      registrations.cas.url = "http://localhost:$cas/cas"
      registrations.cas.service = "http://localhost:$httpPort/auth/login"
      registrations.usosapi.url = "http://localhost:$usersApi"
      akka.cluster.seed-nodes = []
    """).withFallback(ConfigFactory.load())
    val system = ActorSystem("rejestracje", config)
    Cluster(system).join(Cluster(system).selfAddress)
    system.actorOf(Props[Overlord], "overlord")
    system
  }

  /**
   * The program's document store, for reading and setting the states and requests it keeps
   * (through an actor system of its own, as the driver names its actors).
   */
  lazy val dataStorage: MongoDataStorage = {
    val storageSystem = ActorSystem("TestProgramStorage")
    val storage = new MongoDataStorage(system.settings.config.getConfig("registrations.mongodb"))(
      storageSystem, storageSystem.dispatcher, new NoOpStatsDClient)
    await(storage.init())
    storage
  }

  implicit lazy val materializer: ActorMaterializer = ActorMaterializer()(system)

  def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  /**
   * A request to the program; the answer's status and body.
   */
  def request(method: HttpMethod, uri: String, headers: HttpHeader*): (StatusCode, String) = {
    system
    val response = await(Http()(system).singleRequest(HttpRequest(method, s"http://localhost:$httpPort$uri", headers.toList)))
    (response.status, await(response.entity.toStrict(10.seconds)(materializer)).data.utf8String)
  }

  /**
   * Waits until the condition holds (and stops failing), as the program works on its own time.
   */
  def eventually[T](condition: => T)(holds: T => Boolean, seconds: Int = 60): T = {
    val deadline = seconds.seconds.fromNow
    var value = Try(condition)
    while (!value.toOption.exists(holds) && deadline.hasTimeLeft()) {
      Thread.sleep(200)
      value = Try(condition)
    }
    value.get
  }

  /**
   * A runners master (runners: examRegistrationRunners or tokenRegistrationRunners) once it is
   * online; it starts runners only for the registrations it finds when it comes online.
   */
  def runnersMaster(runners: String): ActorRef = {
    implicit val timeout: Timeout = 5.seconds
    val master = system.actorSelection(s"/user/overlord/clusterNode/clusterManagerMasterSingleton/singleton/${runners}Master")
    eventually(await(master ? RegistrationRunnersMaster.GetStats))(_ => true)
    await(master.resolveOne())
  }

  /**
   * Starts the runner of a registration written after that, as the master does: its
   * StartRegistrationRunner to this node's slave.
   */
  def startRunner(runners: String, id: Any): Unit =
    system.actorSelection(s"/user/overlord/manager/$runners")
      .tell(RegistrationRunnersSlave.StartRegistrationRunner(id), runnersMaster(runners))
}
