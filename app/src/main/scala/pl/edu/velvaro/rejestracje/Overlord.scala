/*
 * Starts the application from a root actor that builds one services object from the default layers
 * plus Web, then shuts the whole actor system down on any failure. A failure while building the
 * services is logged, terminates the system and is rethrown. A failure in any child is logged,
 * terminates the system and stops that child. The actor handles no messages itself.
 */
package pl.edu.velvaro.rejestracje

import scala.concurrent.ExecutionContext

import akka.actor._
import akka.event.LoggingAdapter

import pl.edu.velvaro.rejestracje.core.cake._
import pl.edu.velvaro.rejestracje.web.Web

class OverlordServices(
    val self: ActorRef,
    val actorRefFactory: ActorRefFactory,
    val executionContext: ExecutionContext,
    val log: LoggingAdapter,
    val system: ActorSystem
) extends Layers.ActorRefFactoryLayer
    with Defaults.DefaultActorLookupLayer
    with api.cake.Defaults.DefaultCasConnectorLayer
    with Defaults.DefaultChannelManagerLayer
    with Defaults.DefaultClockLayer
    with Defaults.DefaultClusterNodeLayer
    with Defaults.DefaultConfigLayer
    with Defaults.DefaultDataStorageLayer
    with Defaults.DefaultDatabaseLayer
    with Defaults.DefaultManagerLayer
    with Defaults.DefaultMigrationWorkerLayer
    with Defaults.DefaultRegistrationComputerWorkerLayer
    with Defaults.DefaultSchedulerLayer
    with api.cake.Defaults.DefaultServiceLayer
    with api.cake.Defaults.DefaultSessionManagerLayer
    with Defaults.DefaultStatsDClientLayer
    with api.cake.Defaults.DefaultUserAuthenticatorLayer
    with Defaults.DefaultUsosApiClientLayer
    with Defaults.DefaultUsosApiConnectorLayer
    with Layers.ExecutionContextLayer
    with Layers.LoggerLayer
    with Layers.SystemLayer
    with Web {
  // The constructor evaluates this, so a failure in starting the node reaches the Overlord's try
  // block.
  clusterNode // force the lazy cluster node to start right away
}

class Overlord extends Actor with ActorLogging {

  val executionContext = context.dispatcher
  val system = context.system
  /**
   * Catches exceptions from building any mixed-in layer.
   */
  val overlordServices = try {
    new OverlordServices(
      self,
      context,
      executionContext,
      log,
      system
    )
  } catch {
    case (e: Throwable) =>
      log.error(e, "Could not initialize, shutting down")
      system.terminate()
      // Rethrowing stops the actor from running without services.
      throw e
  }

  /**
   * No restarts: any child failure ends the application.
   */
  override val supervisorStrategy: OneForOneStrategy =
    OneForOneStrategy() {
      case e: Throwable =>
        log.error(e, "Fatal error, shutting down")
        system.terminate()
        SupervisorStrategy.Stop
    }

  /**
   * All messages go unhandled.
   */
  def receive = Actor.emptyBehavior

}
