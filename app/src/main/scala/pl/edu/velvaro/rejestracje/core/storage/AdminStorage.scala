package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.Common.Ack

/**
 * Single values kept for the whole cluster. A value never set fails its load with
 * NoSuchElementException.
 */
trait AdminStorage {
  def loadSchemaVersion(): Future[Int]
  def setSchemaVersion(version: Int): Future[Ack]

  def loadEra(): Future[Int]
  def setEra(era: Int): Future[Ack]

  /** Offset of the program's "now" from the real time, in milliseconds. */
  def loadNowOffset(): Future[Long]
  def setNowOffset(offset: Long): Future[Ack]

  /** Settings laid over the program's own configuration. */
  def loadOverrideConfig(): Future[Config]
  def setOverrideConfig(config: Config): Future[Ack]
}
