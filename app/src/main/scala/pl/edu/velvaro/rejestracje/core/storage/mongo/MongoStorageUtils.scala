package pl.edu.velvaro.rejestracje.core.storage.mongo

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamId, RegistrationId}
import pl.edu.velvaro.rejestracje.core.storage.StorageUtils
import reactivemongo.bson.{BSONArray, BSONDocument, BSONLong, BSONString, BSONValue}

import scala.concurrent.Future

trait MongoStorageUtils extends StorageUtils {
  self: MongoDataStorageBase
    with MongoExamRegistrationsStorage
    with MongoPreferencesStorage
    with MongoRegistrationStatesStorage
    with MongoTokenRegistrationsStorage =>

  /**
   * Removes the registrations, stats and states of every other exam; Ack once all removals are
   * done.
   */
  def retainExams(retain: Set[ExamId]): Future[Ack.type] = wrap("retainExams") {
    val others = BSONDocument("examId" → BSONDocument("$nin" → BSONArray(retain.toSeq.map(id ⇒ BSONLong(id.value)))))
    Future.sequence(Seq(studentExamRegistrationsColl, examRegistrationStatsColl, examRegistrationStatesColl)
      .map(_.remove(others))).map(_ ⇒ Ack)
  }

  /**
   * Removes the registrations, stats and states of every other token registration, and drops the
   * other registrations from the students' free-token preferences; Ack once all are done.
   */
  def retainRegistrations(retain: Set[RegistrationId]): Future[Ack.type] = wrap("retainRegistrations") {
    val others = BSONDocument("$nin" → BSONArray(retain.toSeq.map(id ⇒ BSONString(id.value): BSONValue)))
    Future.sequence(
      Seq(studentTokenRegistrationsColl, tokenRegistrationStatsColl, tokenRegistrationStatesColl)
        .map(_.remove(BSONDocument("registrationId" → others))) :+
        studentPreferencesColl.update(BSONDocument.empty,
          BSONDocument("$pull" → BSONDocument("onlyFreeTokens" → others)), multi = true)
    ).map(_ ⇒ Ack)
  }
}
