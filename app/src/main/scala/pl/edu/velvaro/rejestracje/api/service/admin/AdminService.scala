/*
 * Exposes the Manager's administration commands under /admin: withAdministrator admits only
 * signed-in users the database marks as administrators, then each path sends one command by ask
 * and completes with its reply.
 */
package pl.edu.velvaro.rejestracje.api.service.admin

import scala.concurrent.{ExecutionContext, Future}

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCodes}
import akka.http.scaladsl.server.Directive0
import akka.pattern.ask
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}

import pl.edu.velvaro.rejestracje.api.service.{ServiceBase, UserAuthenticator}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.Manager._
import pl.edu.velvaro.rejestracje.core.TimeManager.SetNowCommand
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient
import pl.edu.velvaro.rejestracje.core.utils.Utils

/**
 * The Manager commands, for administrators (DZ_ADMINISTRATORZY) only.
 */
class AdminService(
  manager: ActorRef,
  userAuthenticator: UserAuthenticator,
  usosApiClient: UsosApiClient,
  database: Database,
  config: Config
)(implicit
  system: ActorSystem,
  executionContext: ExecutionContext,
  statsd: StatsDClient
) extends ServiceBase(manager, userAuthenticator, usosApiClient, database, config) with JsonFormats {

  /**
   * No session gives 401 from authenticate, a non-administrator gets 403, and a failed database
   * check goes to Service's exception handler.
   */
  def withAdministrator: Directive0 = withAuthentication.flatMap { userSession =>
    onSuccess(database.isAdministrator(userSession.userId)).flatMap { isAdministrator =>
      if (isAdministrator) pass else complete(StatusCodes.Forbidden)
    }
  }

  /**
   * The ask uses ServiceBase's implicit timeout; the cast takes the reply to be the command's
   * result type.
   */
  def command[T](command: Command[T]): Future[T] = (manager ? command).map(_.asInstanceOf[T])

  val route = pathPrefix("admin") {
    withAdministrator {
      path("config") {
        getWithComplete(command(GetConfigCommand).map { config =>
          // Rendered by the config library as concise JSON and sent as a ready entity, not through
          // a JSON format.
          HttpEntity(ContentTypes.`application/json`, config.root.render(ConfigRenderOptions.concise))
        })
      } ~
      path("cluster_stats") {
        getWithComplete(command(GetClusterStatsCommand))
      } ~
      path("restart") {
        postWithComplete(command(RestartCommand))
      } ~
      path("reset") {
        anyParam('config) { overrideConfig =>
          // Parsing inside the future makes a malformed config the request's failure, answered by
          // completeFuture.
          postWithComplete(Future(ConfigFactory.parseString(overrideConfig)).flatMap(c => command(ResetCommand(c))))
        }
      } ~
      path("now") {
        anyParam('now) { now =>
          // A PUT with a now parameter sets the time; a request without it falls through to the
          // DELETE, which sends None.
          putWithComplete(Future(Utils.dateTimeFormat.parseDateTime(now)).flatMap(n => command(SetNowCommand(Some(n)))))
        } ~
        deleteWithComplete(command(SetNowCommand(None)))
      }
    }
  }
}
