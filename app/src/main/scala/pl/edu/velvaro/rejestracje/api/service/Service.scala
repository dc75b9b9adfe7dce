package pl.edu.velvaro.rejestracje.api.service

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{ExceptionHandler, RejectionError, Route}

import pl.edu.velvaro.rejestracje.api.service.DefaultMarshallers.ResponseErrorSelector
import pl.edu.velvaro.rejestracje.api.service.admin.AdminService
import pl.edu.velvaro.rejestracje.api.service.auth.AuthService
import pl.edu.velvaro.rejestracje.api.service.exams.ExamsService
import pl.edu.velvaro.rejestracje.api.service.notification.NotificationService
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensService

/**
 * Every route of the HTTP API. A failure that no completeFuture answers (the login's ticket,
 * callback or impersonation) gets its status from DefaultMarshallers as well, and a RejectionError
 * is the rejection it carries; anything else is left to the default 500.
 */
class Service(
  authService: AuthService,
  notificationService: NotificationService,
  examsService: ExamsService,
  tokensService: TokensService,
  adminService: AdminService
) {
  val exceptionHandler: ExceptionHandler = ExceptionHandler {
    case RejectionError(rejection) => reject(rejection)
    case e if ResponseErrorSelector(e) != StatusCodes.InternalServerError =>
      complete(ResponseErrorSelector(e) -> Option(e.getMessage).getOrElse(e.toString))
  }

  val route: Route = handleExceptions(exceptionHandler) {
    authService.route ~
    notificationService.route ~
    examsService.route ~
    tokensService.route ~
    adminService.route
  }
}
