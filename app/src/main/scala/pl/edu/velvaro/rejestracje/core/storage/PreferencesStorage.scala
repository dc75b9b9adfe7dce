package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage.StudentPreferences

trait PreferencesStorage {
  /** A student with nothing stored has empty preferences. */
  def loadStudentPreferences(userId: UserId): Future[StudentPreferences]

  def setStudentPreferences(userId: UserId, studentPreferences: StudentPreferences): Future[Ack]

  def addStudentPreference(userId: UserId, registrationId: RegistrationId): Future[Ack]

  def removeStudentPreference(userId: UserId, registrationId: RegistrationId): Future[Ack]

  /** Students who want only free tokens spent in the given registration. */
  def loadOnlyFreeTokensPreferences(registrationId: RegistrationId): Future[Set[UserId]]
}

object PreferencesStorage {
  /**
   * @param onlyFreeTokens registrations in which the student wants to pay with free tokens only
   */
  case class StudentPreferences(onlyFreeTokens: Set[RegistrationId])
}
