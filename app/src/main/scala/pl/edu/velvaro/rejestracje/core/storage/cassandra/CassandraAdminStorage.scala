/*
 * Stores each admin value as text under a fixed key in one Cassandra table and converts it on the
 * way in and out. Every load and store goes through loadAdminValue or setAdminValue, which time
 * and log the call under a name built from the key, such as "loadSchemaVersion".
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.Future

import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}
import com.websudos.phantom.dsl._

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.storage.AdminStorage

object CassandraAdminStorage {
  /** One row per key, its value as text. */
  class AdminValues extends CassandraTable[ConcreteAdminValues, String] {
    /**
     * The key alone is the partition key, so a second insert for the same key replaces its value.
     */
    object key extends StringColumn(this) with PartitionKey[String]
    object value extends StringColumn(this)

    override def fromRow(r: Row): String = value(r)
  }

  abstract class ConcreteAdminValues extends AdminValues with RootConnector {
    def getValue(key: String): Future[Option[String]] = select.where(_.key eqs key).one()

    def setValue(key: String, value: String): Future[ResultSet] =
      insert.value(_.key, key).value(_.value, value).future()
  }
}

trait CassandraAdminStorage extends AdminStorage {
  // The self-type supplies db, logIt and the execution context that the future maps below run on.
  this: CassandraDataStorageBase =>

  val admin_table = db.admin_table

  /**
   * Stored text that is not a number fails the Future with NumberFormatException.
   */
  def loadSchemaVersion(): Future[Int] = loadAdminValue("schemaVersion")(_.toInt)
  def setSchemaVersion(version: Int): Future[Ack.type] = setAdminValue("schemaVersion", version.toString)

  def loadEra(): Future[Int] = loadAdminValue("era")(_.toInt)
  def setEra(era: Int): Future[Ack.type] = setAdminValue("era", era.toString)

  def loadNowOffset(): Future[Long] = loadAdminValue("nowOffset")(_.toLong)
  def setNowOffset(offset: Long): Future[Ack.type] = setAdminValue("nowOffset", offset.toString)

  def loadOverrideConfig(): Future[Config] = loadAdminValue("overrideConfig")(ConfigFactory.parseString)
  // Concise rendering gives one-line JSON, which ConfigFactory.parseString reads back.
  def setOverrideConfig(config: Config): Future[Ack.type] =
    setAdminValue("overrideConfig", config.root.render(ConfigRenderOptions.concise))

  /** A key never set fails the Future with NoSuchElementException. */
  def loadAdminValue[T](key: String)(convert: String => T): Future[T] =
    logIt("load" + key.capitalize) {
      // value.get turns a missing row into the NoSuchElementException that AdminStorage promises.
      admin_table.getValue(key).map(value => convert(value.get))
    }

  def setAdminValue(key: String, value: String): Future[Ack.type] =
    logIt("set" + key.capitalize) {
      admin_table.setValue(key, value).map(_ => Ack)
    }
}
