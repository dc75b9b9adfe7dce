/*
 * Spray JSON output for student notifications: the two state messages become five-field objects,
 * and Error and Logout become an empty object.
 */
package pl.edu.velvaro.rejestracje.core.student.notification

import spray.json._

import pl.edu.velvaro.rejestracje.api.DefaultJsonFormats
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages._

/**
 * What a student channel writes as the data of each event; the event's type is the message's
 * class name.
 */
trait JsonFormats extends DefaultJsonFormats {
  /**
   * Trait vals initialise in order, so this format must come before the two jsonFormat5 lines that
   * take it implicitly.
   */
  implicit val registrationStateFormat: RootJsonFormat[RegistrationState] = objectFormat[RegistrationState]
  implicit val examRegistrationStateFormat: RootJsonFormat[ExamRegistrationState] = jsonFormat5(ExamRegistrationState)
  implicit val tokenRegistrationStateFormat: RootJsonFormat[TokenRegistrationState] = jsonFormat5(TokenRegistrationState)

  implicit object NotificationMessageWriter extends RootJsonWriter[NotificationMessage] {
    def write(message: NotificationMessage): JsValue = message match {
      case m: ExamRegistrationState => m.toJson
      case m: TokenRegistrationState => m.toJson
      // These two messages carry no data.
      case Error | Logout => JsObject.empty
    }
  }
}

object JsonFormats extends JsonFormats
