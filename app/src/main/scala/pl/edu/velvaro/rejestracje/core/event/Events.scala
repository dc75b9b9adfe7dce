package pl.edu.velvaro.rejestracje.core.event

import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages.NotificationMessage

object Events {
  /**
   * A notification for the students of one exam (id is an ExamId) or of one token registration
   * (id is a RegistrationId); the students managers pick the recipients by the id's type.
   */
  case class NotifyById(id: Any, message: NotificationMessage)
}
