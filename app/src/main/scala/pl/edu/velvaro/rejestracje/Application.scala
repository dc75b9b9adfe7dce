/*
 * Logs the version, starts the top-level Overlord actor and holds the main thread until the actor
 * system stops.
 */
package pl.edu.velvaro.rejestracje

import akka.actor.Props

import scala.concurrent.duration._
import scala.concurrent.Await

import pl.edu.velvaro.rejestracje.core.cake.Defaults

object Application
  extends App
  with Defaults.DefaultLoggerLayer
  with Defaults.DefaultSystemLayer {

  log.info(s"This is USOSrejestracje version ${Version.version}")

  val overlord = system.actorOf(Props[Overlord], "overlord")

  // Waits with no timeout, so the exit below runs only after the actor system has terminated.
  Await.result(system.whenTerminated, Duration.Inf)
  println("Actor system terminated (main thread)")
  System.exit(0)
}
