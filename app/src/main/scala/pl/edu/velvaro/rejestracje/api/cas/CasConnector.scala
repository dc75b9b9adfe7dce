package pl.edu.velvaro.rejestracje.api.cas

import scala.concurrent.{blocking, ExecutionContext, Future}

import akka.http.scaladsl.model.Uri
import com.typesafe.config.Config
import org.jasig.cas.client.util.XmlUtils
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId

/**
 * Sign-in through the CAS server at registrations.cas.url. The service CAS returns to is the
 * login route (registrations.cas.service) with the login's parameters and validate=true, built
 * the same way for the login and for the ticket's validation, as CAS requires.
 */
class CasConnector(config: Config)(implicit executionContext: ExecutionContext) {
  protected val casConfig: Config = config getConfig "registrations.cas"
  protected val casUrl: String = casConfig getString "url"
  protected val validator = new Cas20ServiceTicketValidator(casUrl)

  protected def service(params: Map[String, String]): String =
    Uri(casConfig getString "service").withQuery(Uri.Query(params.toSeq.sorted :+ ("validate" -> "true"): _*)).toString

  def getLoginUrl(params: Map[String, String]): String =
    Uri(s"$casUrl/login").withQuery(Uri.Query("service" -> service(params))).toString

  /**
   * The user id CAS gives for the ticket; fails with TicketValidationException for a bad ticket.
   */
  def getUserIdFromTicket(ticket: String, params: Map[String, String]): Future[UserId] =
    Future(blocking(validator.validate(ticket, service(params)))).map { assertion =>
      UserId(assertion.getPrincipal.getName.toLong)
    }

  /**
   * The service tickets that a CAS single sign-out request ends.
   */
  def getTicketsFromLogoutRequest(logoutRequest: String): Seq[String] =
    Option(XmlUtils.getTextForElement(logoutRequest, "SessionIndex")).map(_.trim).filter(_.nonEmpty).toSeq
}
