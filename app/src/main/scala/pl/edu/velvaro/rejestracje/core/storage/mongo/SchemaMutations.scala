package pl.edu.velvaro.rejestracje.core.storage.mongo

import pl.edu.velvaro.rejestracje.core.Common.Ack
import reactivemongo.api.indexes.{Index, IndexType}

import scala.concurrent.Future
import scala.concurrent.duration._

/**
 * Brings the stored schema up to the newest version: mutation n (counting from 1) runs once, on a
 * database whose schema version is n - 1, and then the version is set to n.
 */
trait SchemaMutations {
  self: MongoDataStorageBase
    with MongoAdminStorage
    with MongoExamRegistrationsStorage
    with MongoPreferencesStorage
    with MongoRegistrationStatesStorage
    with MongoSessionsStorage
    with MongoTokenRegistrationsStorage =>

  /** Indexes by which the collections are looked up; the keys of a stored document are unique. */
  def mutations: Seq[() ⇒ Future[Any]] = Seq(
    () ⇒ Future.sequence[Boolean, Seq](Seq(
      studentExamRegistrationsColl → Seq("examId", "userId"),
      examRegistrationStatsColl → Seq("examId"),
      examRegistrationStatesColl → Seq("examId"),
      studentTokenRegistrationsColl → Seq("registrationId", "userId"),
      tokenRegistrationStatsColl → Seq("registrationId"),
      tokenRegistrationStatesColl → Seq("registrationId"),
      adminColl → Seq(MongoAdminStorage.KEY)
    ).map { case (coll, keys) ⇒
      coll.indexesManager.ensure(Index(keys.map(_ → IndexType.Ascending), unique = true))
    } ++ Seq(
      studentPreferencesColl → "onlyFreeTokens",
      sessionsColl → "token",
      sessionsColl → "casTicket"
    ).map { case (coll, key) ⇒
      coll.indexesManager.ensure(Index(Seq(key → IndexType.Ascending)))
    })
  )

  /**
   * Waits first for the database to accept writes.
   */
  def updateSchema(): Future[Ack.type] =
    db.connection.waitForPrimary(30.seconds).flatMap { _ ⇒
      loadSchemaVersion().recover { case _: NoSuchElementException ⇒ 0 }
    }.flatMap { version ⇒
      mutations.zipWithIndex.drop(version).foldLeft(Future.successful[Any](Ack)) {
        case (previous, (mutation, index)) ⇒
          previous.flatMap(_ ⇒ mutation()).flatMap(_ ⇒ setSchemaVersion(index + 1))
      }
    }.map(_ ⇒ Ack)
}
