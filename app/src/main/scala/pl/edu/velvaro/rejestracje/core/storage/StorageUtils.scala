package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamId, RegistrationId}

trait StorageUtils {
  /** Removes everything stored for exams other than the given ones. */
  def retainExams(retain: Set[ExamId]): Future[Ack]

  /** Removes everything stored for token registrations other than the given ones. */
  def retainRegistrations(retain: Set[RegistrationId]): Future[Ack]
}
