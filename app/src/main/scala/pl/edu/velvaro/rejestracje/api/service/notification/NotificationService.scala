/*
 * Serves a server-sent event stream of notifications to an authenticated student. The route looks
 * up the session's user id in the student cache, then asks the channel manager actor to register
 * that student with the session id. It completes the request with the event source the actor sends
 * back.
 */
package pl.edu.velvaro.rejestracje.api.service.notification

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.marshalling.sse.EventStreamMarshalling
import akka.http.scaladsl.model.sse.ServerSentEvent
import akka.http.scaladsl.server.Route
import akka.pattern.ask
import akka.stream.scaladsl.Source
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.api.service.{ServiceBase, UserAuthenticator}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.sse.{ChannelManager => cm}
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient
import scala.concurrent.ExecutionContext

/**
 * The EventStreamMarshalling mixin lets a Source of ServerSentEvent complete a request as a
 * text/event-stream response.
 */
class NotificationService(
  manager: ActorRef,
  channelManager: ActorRef,
  userAuthenticator: UserAuthenticator,
  usosApiClient: UsosApiClient,
  database: Database,
  config: Config
)(
  implicit system: ActorSystem,
  executionContext: ExecutionContext,
  statsd: StatsDClient
) extends ServiceBase(manager, userAuthenticator, usosApiClient, database, config)
    with EventStreamMarshalling {

  val route: Route = {
    pathPrefix("student") {
      withAuthentication { userSession =>
        path("notifications") {
          withCompression { // SSE stream
            getWithComplete {
              // mapTo fails the future if the actor replies with anything other than a Source.
              studentCache.get(userSession.userId).flatMap { student =>
                (
                  channelManager ? cm.Connected(student, userSession.sessionId)
                ).mapTo[Source[ServerSentEvent, Any]]
              }
            }
          }
        }
      }
    }
  }
}
