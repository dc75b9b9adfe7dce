/*
 * Binds the service's route to the interface and port from registrations.service while the mixing
 * class initializes, logging success or logging the error and terminating the actor system on
 * failure.
 */
package pl.edu.velvaro.rejestracje.web

import scala.util.Failure
import scala.util.Success

import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer

import pl.edu.velvaro.rejestracje.api.cake.Layers.ServiceLayer
import pl.edu.velvaro.rejestracje.core.cake.Layers.ConfigLayer
import pl.edu.velvaro.rejestracje.core.cake.Layers.ExecutionContextLayer
import pl.edu.velvaro.rejestracje.core.cake.Layers.LoggerLayer
import pl.edu.velvaro.rejestracje.core.cake.Layers.SystemLayer

trait Web {
  // The self-type makes the mixing class supply config, an execution context, log, service and
  // system.
  this: ConfigLayer
    with ExecutionContextLayer
    with LoggerLayer
    with ServiceLayer
    with SystemLayer =>

  private val serviceConfig = config.getConfig("registrations.service")
  private val interface = serviceConfig getString "interface"
  private val port = serviceConfig getInt "port"

  /**
   * The binding below needs this implicit, and trait statements run in order, so it must stay
   * above it.
   */
  implicit val materializer = ActorMaterializer()

  Http() bindAndHandle (service.route, interface, port) onComplete {
    case Success(_) =>
      log.info(s"Bound to $interface:$port")
    case Failure(exception) =>
      log.error(exception, s"Bind to $interface:$port failed, shutting down")
      system.terminate()
  }

}
