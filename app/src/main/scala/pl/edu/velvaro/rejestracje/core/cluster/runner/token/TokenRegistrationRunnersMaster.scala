/*
 * Starts a runner for every active registration of the micro round type when the master starts. It
 * loads the map of registration types, keeps the MicroRound ids, loads each of those registrations
 * and pipes the ids of Active ones back to itself. On that reply it starts only the ids that no
 * connected slave is already booting or running, then unstashes and goes online. Backoff settings
 * come from registrations.cluster.backoff and deployment settings from registrations.token.deploy.
 */
package pl.edu.velvaro.rejestracje.core.cluster.runner.token

import scala.concurrent.Future

import akka.actor.{ActorRef, Address}
import akka.pattern.pipe
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.cluster.Deployer
import pl.edu.velvaro.rejestracje.core.cluster.runner.RegistrationRunnersMaster
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.{RegistrationStatus, RegistrationType}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.RegistrationId
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.utils.Utils.ActorRefWithId
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

/**
 * Keeps a runner going for every active token registration resolved in micro rounds; direct
 * registrations are run by the sharding region instead.
 */
class TokenRegistrationRunnersMaster(
  selfAddress: Address,
  database: Database,
  config: Config
) extends RegistrationRunnersMaster[RegistrationId](selfAddress) with Utils.ActorBackoff {

  import context.dispatcher

  val registrationsConfig = config getConfig "registrations"
  implicit val backoff = new Backoff(registrationsConfig getConfig "cluster.backoff")(context.system.scheduler, implicitly)
  override val deployer = new Deployer[RegistrationId](registrationsConfig getConfig "token.deploy")

  log.info("Init")

  override def start(): Unit = actorBackoff("Load token registrations") {
    (for {
      registrationMap <- database.loadRegistrationMap
      microRound = registrationMap.collect { case (id, RegistrationType.MicroRound) => id }
      // Future.traverse fails as a whole if loading any single registration fails.
      registrations <- Future.traverse(microRound)(database.loadRegistration)
    } yield TokenRegistrationIds(registrations.filter(_.status == RegistrationStatus.Active).map(_.id).toSet)) pipeTo self
  } {
    case TokenRegistrationIds(ids) =>
      // With active ids {1, 2, 3}, where a slave is booting 2 and running 3, only 1 is started
      // here.
      val running = slaves.values.flatMap(slave => slave.bootingRunners.keySet ++ slave.activeRunners.keySet)
      (ids -- running) foreach startRunner
      log.info("Online")
      unstashAll()
      context.become(online)
  }()

  override def getRunnerId(runner: ActorRef): RegistrationId = runner.registrationId

  case class TokenRegistrationIds(ids: Set[RegistrationId])
}
