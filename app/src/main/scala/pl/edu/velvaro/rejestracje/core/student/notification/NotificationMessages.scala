package pl.edu.velvaro.rejestracje.core.student.notification

import com.github.nscala_time.time.Imports._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState

object NotificationMessages {
  /**
   * Sealed, so every message kind is declared in this file and pattern matches over it get
   * exhaustiveness checks.
   */
  sealed trait NotificationMessage

  case object Error extends NotificationMessage

  case object Logout extends NotificationMessage

  sealed trait ExamNotificationMessage extends NotificationMessage {
    def examId: ExamId
  }

  // change of state (for example... registration opened) in which registration is
  case class ExamRegistrationState(
    examId: ExamId,
    state: RegistrationState,
    start: Option[DateTime],
    end: Option[DateTime],
    epoch: Int
  ) extends ExamNotificationMessage

  /**
   * Unlike the exam trait, this declares no id accessor; read registrationId from the concrete
   * case.
   */
  sealed trait TokenNotificationMessage extends NotificationMessage

  // change of state (for example... registration opened) in which registration is
  case class TokenRegistrationState(
    registrationId: RegistrationId,
    state: RegistrationState,
    start: Option[DateTime],
    end: Option[DateTime],
    epoch: Int
  ) extends TokenNotificationMessage

}
