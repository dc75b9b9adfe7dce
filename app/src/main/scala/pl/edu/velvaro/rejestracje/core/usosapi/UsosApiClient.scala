/*
 * Asks a connector actor to perform USOS API requests and returns each reply as a future typed by
 * that request's own Out type, with the ask deadline derived from configured connect and request
 * timeouts.
 */
package pl.edu.velvaro.rejestracje.core.usosapi

import java.util.concurrent.TimeUnit.MILLISECONDS

import scala.concurrent.Future

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiConnector.{Users, UsosApiRequest}
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiData.UserData

class UsosApiClient(
  usosApiConnector: ActorRef,
  config: Config
) {
  /**
   * The future fails if the actor gives no reply within the timeout, or if its reply is not a
   * message.Out.
   */
  protected def forward(message: UsosApiRequest[_])(implicit timeout: Timeout): Future[message.Out] = {
    (usosApiConnector ? message)(timeout).mapTo[message.Out]
  }

  protected val usosapiConfig: Config = config getConfig "registrations.usosapi"
  protected val connectTimeoutMs: Long = usosapiConfig.getDuration("connect-timeout", MILLISECONDS)
  protected val requestTimeoutMs: Long = usosapiConfig.getDuration("request-timeout", MILLISECONDS)
  /**
   * For example, connect 2000 ms and request 5000 ms give 2*(2000+5000+1000) = 16000 ms.
   */
  protected val totalTimeout: Timeout = Timeout(2 * (connectTimeoutMs + requestTimeoutMs + 1000), MILLISECONDS)

  def user(asUserId: UserId, userId: UserId): Future[UserData] = {
    forward(Users.User(asUserId, userId))(totalTimeout)
  }
}
