/*
 * Serves the auth endpoints for a CAS-based login. A GET to the login path either sends the
 * browser to the CAS login page or, when CAS calls back with validate=true and a ticket, resolves
 * the CAS user, optionally switches to an impersonated user, opens a session and redirects to the
 * caller's callback with a token. A POST to the same path handles CAS logout by closing each
 * session tied to the listed tickets and telling the manager actor. Two more endpoints exchange a
 * token for a session id.
 */
package pl.edu.velvaro.rejestracje.api.service.auth

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.model.headers.{Host, HttpOrigin}
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.server.{AuthorizationFailedRejection, RejectionError}
import akka.pattern.ask
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.api.cas.CasConnector
import pl.edu.velvaro.rejestracje.api.service.{ServiceBase, UserAuthenticator}
import pl.edu.velvaro.rejestracje.api.session.SessionManager
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.StudentsManager.LogoutRequest
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient

import scala.collection.immutable.Set
import scala.concurrent.{ExecutionContext, Future}

class AuthService(manager: ActorRef,
                  sessionManager: SessionManager,
                  casConnector: CasConnector,
                  userAuthenticator: UserAuthenticator,
                  usosApiClient: UsosApiClient,
                  database: Database,
                  config: Config)
                 (implicit system: ActorSystem,
                  executionContext: ExecutionContext,
                  statsd: StatsDClient)
  extends ServiceBase(manager, userAuthenticator, usosApiClient, database, config) {

  /**
   * Only these query parameters are passed on to CAS, both when building the login URL and when
   * validating a ticket.
   */
  val allowedLoginParams: Set[String] = Set(
    "callback",
    "user_id",
    "as_user_id"
  )

  val loginRoute = (get & withoutCache & parameter('callback).as(Uri(_: String))) { callback =>
    def callbackWithToken(token: String) =
      callback.withQuery(("token" -> token) +: callback.query())

    val route = parameter('validate.?) {
      case Some("true") => parameter('ticket.?) {
        case Some(ticket) => parameterMap { params =>
          parameter('user_id.as[Long].?).as((x: Option[Long]) => liftOption(UserId, x)) { userId =>
            onSuccess(casConnector.getUserIdFromTicket(
              ticket,
              params.filterKeys(allowedLoginParams.contains)
            )) { casUserId =>
              // forall is true when user_id is absent, so the match is only checked when the
              // caller asked for a specific user.
              if (userId.forall(_ == casUserId)) {
                parameter('as_user_id.as[Long].?).as((x: Option[Long]) => liftOption(UserId, x)) { asUserId =>

                  // Impersonation that is not allowed fails the future with a RejectionError,
                  // which rejects the request with AuthorizationFailedRejection.
                  onSuccess(asUserId.fold(Future.successful(casUserId)) { asUser =>
                    canImpersonate(casUserId, asUser).map { x =>
                      if (x) asUser
                      else throw new RejectionError(AuthorizationFailedRejection)
                    }
                  }) { effectiveUserId =>

                    // The logout branch later looks sessions up by this same CAS ticket.
                    onSuccess(sessionManager.openSession(effectiveUserId, ticket)) { (userSession, token) =>
                      mapResponse(userAuthenticator.openSession(userSession)) {
                        redirect(callbackWithToken(token), StatusCodes.Found)
                      }
                    }

                  }

                }
              } else {
                redirect(callbackWithToken(""), StatusCodes.Found)
              }
            }
          }
        }

        case None =>
          redirect(callbackWithToken(""), StatusCodes.Found)
      }

      // Any validate value other than "true", including none, starts the flow by redirecting to
      // CAS.
      case _ =>
        parameterMap { params =>
          redirect(
            Uri(casConnector.getLoginUrl(
              params.filterKeys(allowedLoginParams.contains)
            )),
            StatusCodes.Found
          )
        }
    }

    // When safe origins are configured, the callback must belong to one of them
    safeOrigins.fold(route) { origins =>
      // Only scheme, host and port of the callback are compared, so its path and query do not
      // matter.
      val callbackOrigin = HttpOrigin(
        callback.scheme,
        Host(callback.authority.host.address, callback.authority.port)
      )
      if (origins.contains(callbackOrigin))
        route
      else
        complete(StatusCodes.Forbidden)
    }
  } ~ post {
    // CAS logout notification; a single request may name several tickets.
    anyParam('logoutRequest) { logoutRequest =>
      val tickets = casConnector.getTicketsFromLogoutRequest(logoutRequest)

      onSuccess(Future.traverse(tickets) { ticket =>
        sessionManager.loadSessionFromCasTicket(ticket)
          .flatMap { userSession =>
            sessionManager.closeSession(userSession.sessionId).flatMap { _ =>
              (manager ? LogoutRequest(userSession)).mapTo[Ack].map(_ => Ack)
            }
          }.recover {
            // A ticket with no session counts as done, so one unknown ticket does not fail the
            // whole logout; other errors still do.
            case _: NoSuchElementException =>
              log.debug(s"Session for ticket $ticket not found")
              Ack
          }
      }) { _ =>
        complete(StatusCodes.OK)
      }
    }
  }

  val route = pathPrefix("auth") {
    path("login")(loginRoute) ~
    path("session_from_token") {
      anyParam('token) { token =>
        // Responds with the id of the session that the token belongs to.
        postWithComplete(sessionManager.loadSessionFromToken(token).map(_.sessionId))
      }
    } ~
    path("session_from_api_token") {
      anyParam('token) { token =>
        postWithComplete(sessionManager.openSessionFromApiToken(token).map(_.sessionId))
      }
    }
  }
}
