/*
 * Keeps, per student, the set of token registration ids listed in onlyFreeTokens, and answers the
 * reverse question of which students list a given registration. Every write goes through
 * updatePreferences with an upsert keyed by the user id, so adding, removing or replacing works
 * without an existing document. Reads treat a missing document or field as an empty set.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage.StudentPreferences
import reactivemongo.api.collections.default.BSONCollectionProducer
import reactivemongo.bson.{BSONArray, BSONDocument, BSONString, BSONValue}

import scala.concurrent.Future

/**
 * One document per student, the user id as its _id, with the registration ids in the array
 * onlyFreeTokens.
 */
trait MongoPreferencesStorage extends PreferencesStorage {
  self: MongoDataStorageBase =>

  val studentPreferencesColl = db("studentPreferences")

  def loadStudentPreferences(userId: UserId): Future[StudentPreferences] =
    wrap("loadStudentPreferences") {
      // one may find nothing; flatMap and getOrElse turn that into empty preferences rather than a
      // failure.
      studentPreferencesColl.find(BSONDocument("_id" → userId.value)).one[BSONDocument].map { doc ⇒
        StudentPreferences(
          doc.flatMap(_.getAs[Set[String]]("onlyFreeTokens")).getOrElse(Set.empty).map(RegistrationId)
        )
      }
    }

  def setStudentPreferences(userId: UserId, studentPreferences: StudentPreferences): Future[Ack.type] =
    wrap("setStudentPreferences") {
      // $set replaces the whole array, and an empty set stores an empty array.
      updatePreferences(userId, "$set", BSONArray(studentPreferences.onlyFreeTokens.toSeq.map(id ⇒ BSONString(id.value))))
    }

  def addStudentPreference(userId: UserId, registrationId: RegistrationId): Future[Ack.type] =
    // $addToSet skips an id that is already present, so repeated adds keep a single entry.
    wrap("addStudentPreference")(updatePreferences(userId, "$addToSet", BSONString(registrationId.value)))

  def removeStudentPreference(userId: UserId, registrationId: RegistrationId): Future[Ack.type] =
    wrap("removeStudentPreference")(updatePreferences(userId, "$pull", BSONString(registrationId.value)))

  def loadOnlyFreeTokensPreferences(registrationId: RegistrationId): Future[Set[UserId]] =
    wrap("loadOnlyFreeTokensPreferences") {
      // Equality on an array field matches every document whose array contains the id.
      studentPreferencesColl.find(BSONDocument("onlyFreeTokens" → registrationId.value))
        .cursor[BSONDocument].collect[List]()
        .map(_.map(doc ⇒ UserId(doc.getAs[Long]("_id").get)).toSet)
    }

  /**
   * Applies the operator to the student's onlyFreeTokens, creating the student's document if
   * absent.
   */
  def updatePreferences(userId: UserId, operator: String, value: BSONValue): Future[Ack.type] =
    studentPreferencesColl.update(
      BSONDocument("_id" → userId.value),
      BSONDocument(operator → BSONDocument("onlyFreeTokens" → value)),
      upsert = true
    ).map(_ ⇒ Ack)
}
