/*
 * Stores administrative settings (schema version, era, time offset and an override config) as
 * string values, one document per key, in the "admin" collection. Each typed load or set call
 * converts through loadWrapper or setWrapper, which run loadValueForKey or setValueForKey inside
 * wrap, named "load"/"set" plus the capitalised key. The trait must be mixed into
 * MongoDataStorageBase, which supplies db and wrap.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.storage.AdminStorage
import pl.edu.velvaro.rejestracje.core.storage.mongo.MongoAdminStorage._
import reactivemongo.api.collections.default.BSONCollectionProducer
import reactivemongo.bson.BSONDocument

import scala.concurrent.Future

trait MongoAdminStorage extends AdminStorage {
  self: MongoDataStorageBase =>

  val adminColl = db("admin")

  def loadSchemaVersion() =
    loadWrapper("schemaVersion", _.toInt)

  def setSchemaVersion(version: Int) =
    setWrapper[Int]("schemaVersion", version, _.toString)

  def loadEra() =
    loadWrapper("era", _.toInt)

  def setEra(era: Int) =
    setWrapper[Int]("era", era, _.toString)

  def loadNowOffset() =
    loadWrapper("nowOffset", _.toLong)

  def setNowOffset(offset: Long) =
    setWrapper[Long]("nowOffset", offset, _.toString)

  def loadOverrideConfig() =
    loadWrapper("overrideConfig", ConfigFactory.parseString)

  def setOverrideConfig(config: Config) =
    // The root is stored in concise rendering, which loadOverrideConfig reads back with
    // parseString.
    setWrapper[Config]("overrideConfig", config, {
      _.root.render(ConfigRenderOptions.concise)
    })

  /**
   * An absent key fails the returned future at get, as does a stored string that convert rejects,
   * e.g. "abc" for toInt.
   */
  def loadWrapper[T](key: String, convert: String ⇒ T): Future[T] =
    wrap("load" + key.capitalize) {
      loadValueForKey(key)
        .map {
          _.map(convert)
        }
    }.map(_.get)

  def setWrapper[T](key: String, value: T, convert: T ⇒ String): Future[Ack.type] =
    wrap("set" + key.capitalize) {
      setValueForKey(key, convert(value))
    }

  def loadValueForKey(key: String): Future[Option[String]] = {
    val query = BSONDocument(KEY → key)
    adminColl.find(query).one[BSONDocument]
      .map {
        _.map {
          // A matched document without a string value field also fails the future here.
          _.getAs[String](VALUE).get
        }
      }
  }

  def setValueForKey(key: String, value: String): Future[Ack.type] = {
    val query = BSONDocument(KEY → key)
    // The upsert creates the key's document on its first set, and $set leaves its other fields
    // untouched.
    val update = BSONDocument("$set" → BSONDocument(VALUE → value))
    adminColl.update(query, update, upsert = true).map(_ ⇒ Ack)
  }
}

object MongoAdminStorage {
  val KEY = "key"
  val VALUE = "value"
}
