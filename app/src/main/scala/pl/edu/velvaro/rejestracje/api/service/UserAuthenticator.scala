/*
 * Resolves the session of a request and issues its cookie: authenticate reads the session id from
 * the query, the form or the cookie, in that order, and asks the session manager for the session;
 * openSession sets the cookie that later requests send back.
 */
package pl.edu.velvaro.rejestracje.api.service

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.model.headers.HttpCookie
import akka.http.scaladsl.server.Directive1
import akka.http.scaladsl.server.Directives._

import pl.edu.velvaro.rejestracje.api.session.{SessionManager, UserSession}

/**
 * A request belongs to the session whose id it carries in the session_id parameter or cookie;
 * signing in sets that cookie.
 */
class UserAuthenticator(sessionManager: SessionManager)(implicit executionContext: ExecutionContext) {
  val sessionIdName = "session_id"

  def authenticate: Directive1[UserSession] =
    (parameter(Symbol(sessionIdName).?) & formField(Symbol(sessionIdName).?) & optionalCookie(sessionIdName)).tflatMap {
      case (parameterId, formId, cookie) =>
        // E.g. ?session_id=a sent with cookie b uses a.
        parameterId.orElse(formId).orElse(cookie.map(_.value)) match {
          case None => complete(StatusCodes.Unauthorized)
          case Some(sessionId) => onComplete(sessionManager.authenticateSession(sessionId)).flatMap {
            case Success(userSession) => provide(userSession)
            // Any failure of the lookup, not only an unknown id, gives 401.
            case Failure(_) => complete(StatusCodes.Unauthorized)
          }
        }
    }

  def openSession(userSession: UserSession)(response: HttpResponse): HttpResponse =
    // Path / sends the cookie with every route, and httpOnly keeps it out of page scripts.
    response.addHeader(akka.http.scaladsl.model.headers.`Set-Cookie`(
      HttpCookie(sessionIdName, userSession.sessionId, path = Some("/"), httpOnly = true)))
}
