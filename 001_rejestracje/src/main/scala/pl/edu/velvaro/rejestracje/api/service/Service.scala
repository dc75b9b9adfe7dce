package pl.edu.velvaro.rejestracje.api.service

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route

import pl.edu.velvaro.rejestracje.api.service.admin.AdminService
import pl.edu.velvaro.rejestracje.api.service.auth.AuthService
import pl.edu.velvaro.rejestracje.api.service.exams.ExamsService
import pl.edu.velvaro.rejestracje.api.service.notification.NotificationService
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensService

/**
 * Every route of the HTTP API.
 */
class Service(
  authService: AuthService,
  notificationService: NotificationService,
  examsService: ExamsService,
  tokensService: TokensService,
  adminService: AdminService
) {
  val route: Route =
    authService.route ~
    notificationService.route ~
    examsService.route ~
    tokensService.route ~
    adminService.route
}
