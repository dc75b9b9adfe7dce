package pl.edu.velvaro.rejestracje.api.service

import org.jasig.cas.client.validation.TicketValidationException

import akka.http.scaladsl.model.{
  StatusCode,

  // StatusCode selectors
  StatusCodes,

  // URI from String
  IllegalUriException
}
import akka.pattern.AskTimeoutException

import pl.edu.velvaro.rejestracje.core.student.RegistrationWorker
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiConnector

/** This trait contains default helpers needed to marshal data
  * into HTTP responses */
trait DefaultMarshallers {

  /** Selects appropriate HTTP Error Code
    * for given subtype of [[Throwable]] */
  type ErrorSelector[A] = A => StatusCode

  /** Implicitly selects appropriate HTTP Error Codes for
    * application exceptions */
  implicit object ResponseErrorSelector extends ErrorSelector[Throwable] {
    /**
     * The first matching case wins, so a subtype must come before its supertype.
     */
    def apply(t: Throwable): StatusCode = t match {
      // An ask that got no actor reply in time is reported as 503.
      case e: AskTimeoutException =>
        StatusCodes.ServiceUnavailable

      case e: IllegalArgumentException =>
        StatusCodes.BadRequest

      case e: IllegalStateException =>
        StatusCodes.BadRequest

      case e: IllegalUriException =>
        StatusCodes.BadRequest

      case e: NoSuchElementException =>
        StatusCodes.NotFound

      case e: TicketValidationException =>
        StatusCodes.BadRequest

      case e: UsosApiConnector.UsosApiException =>
        // Maps the USOS API status class onto ours: code 404 gives 4, so BadRequest; 503 gives 5,
        // so InternalServerError.
        e.code / 100 match {
          case 4 => StatusCodes.BadRequest
          case 5 => StatusCodes.InternalServerError
        }

      case e: RegistrationWorker.Exceptions.RegistrationException =>
        StatusCodes.BadRequest

      // Unknown failures become 500, so this case must stay last.
      case _ =>
        StatusCodes.InternalServerError
    }
  }
}

object DefaultMarshallers extends DefaultMarshallers
