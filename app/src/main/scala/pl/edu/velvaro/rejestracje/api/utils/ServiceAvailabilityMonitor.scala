/*
 * Polls the database on a fixed schedule for active migrations and keeps an availability flag that
 * others read through serviceNotAvailable. Polling runs only when the config sets a positive
 * frequency, in seconds. The flag turns on when migrations appear; when they drop back to zero the
 * manager actor gets a restart command and the flag clears.
 */
package pl.edu.velvaro.rejestracje.api.utils

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.language.postfixOps

import akka.actor.ActorRef
import akka.actor.ActorSystem
import akka.event.Logging
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.Manager
import pl.edu.velvaro.rejestracje.core.database.Database

class ServiceAvailabilityMonitor(
    manager: ActorRef,
    database: Database,
    config: Config
)(implicit
    system: ActorSystem,
    executionContext: ExecutionContext
) {
  protected var isNotAvailable = false
  def serviceNotAvailable = isNotAvailable

  val log = Logging(system, getClass)
  /**
   * If the registrations.service-availability block is absent, frequency is 0, so no polling is
   * scheduled and the flag stays false.
   */
  val frequency = if (config.hasPath("registrations.service-availability")) {
    config.getInt("registrations.service-availability.frequency")
  } else 0

  if (frequency > 0) {
    log.info(s"Checking for active database migration every $frequency seconds")
    // The first check runs at once, then every frequency seconds; the returned Future is dropped,
    // so a failed load just leaves the flag as it was.
    system.scheduler.schedule(0 seconds, frequency seconds)(isMigrationOngoing)
  }

  def isMigrationOngoing: Future[Unit] = {
    database.loadNumberOfActiveMigrations()
      .map(updateAvailability)
  }

  def makeAvailable(): Unit = {
    log.info("Migration finished - service available again")
    manager ! Manager.RestartCommand
    isNotAvailable = false
  }

  def makeNotAvailable(): Unit = {
    log.info("Migration started - service unavailable")
    isNotAvailable = true
  }

  def updateAvailability(noOfMigrations: Int): Unit =
    noOfMigrations match {
      // The flag changes only on a transition: with 3 migrations while available it goes
      // unavailable, another 3 does nothing, and a later 0 restarts the manager and clears it.
      case 0 if isNotAvailable => makeAvailable()
      case x if x > 0 && !isNotAvailable => makeNotAvailable()
      case _ =>
    }
}
