/*
 * An Akka actor that turns request messages into OAuth-signed calls to the USOS API's services
 * endpoint, parses the JSON reply and pipes the resulting Future back to the sender. Settings are
 * read once at construction, and one Http client serves every call until postStop shuts it down. A
 * message flows through wrap for debug logging, then jsonApiCall for timing and parsing, then
 * apiCall for the signed request and status check.
 */
package pl.edu.velvaro.rejestracje.core.usosapi

import java.util.concurrent.TimeUnit

import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success

import akka.actor.Actor
import akka.actor.ActorLogging
import akka.pattern.pipe
import com.ning.http.client.oauth.ConsumerKey
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import dispatch._
import dispatch.oauth._
import spray.json._

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.stats.StatsDTimerUtils

class UsosApiConnector(implicit statsd: StatsDClient, config: Config) extends Actor with ActorLogging {
  import context.dispatcher
  import pl.edu.velvaro.rejestracje.core.usosapi.JsonFormats._
  import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiConnector._
  import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiData._

  val usosapiConfig = config.getConfig("registrations.usosapi")
  val url = usosapiConfig.getString("url")
  val key = usosapiConfig.getString("key")
  val secret = usosapiConfig.getString("secret")
  val consumer = new ConsumerKey(key, secret)
  /**
   * Durations are converted to whole milliseconds because the client builder takes int millisecond
   * values.
   */
  val connectTimeoutMs = usosapiConfig.getDuration("connect-timeout", TimeUnit.MILLISECONDS).toInt
  val requestTimeoutMs = usosapiConfig.getDuration("request-timeout", TimeUnit.MILLISECONDS).toInt

  val http = Http.configure(
    _.setConnectTimeout(connectTimeoutMs)
     .setRequestTimeout(requestTimeoutMs)
  )

  /**
   * Shutting the shared client when the actor stops frees its connections and threads.
   */
  override def postStop(): Unit = http.shutdown()

  def receive: Actor.Receive = {
    // pipeTo replies with the UserData on success, or with Status.Failure holding the exception on
    // failure.
    case Users.User(asUserId, userId) =>
      (wrap(s"User($asUserId, $userId)") {
        val params = Map(
          "as_user_id" -> asUserId.toString,
          "user_id" -> userId.toString,
          "fields" -> flattenFields(Set(
            "can_i_debug"
          ))
        )
        jsonApiCall[UserData](http, "users", "user", params)
      }) pipeTo sender
  }

  def apiCall(
    http: Http,
    module: String,
    method: String,
    params: Traversable[(String, String)] = Map.empty,
    suffix: String = ""
  ): Future[String] = {
    // The `<<` operator sends params as a form-encoded body, and `<@` signs the request with the
    // consumer key only, without a user token.
    val req = dispatch.url(url) / "services" / module / method << params <@ consumer
    // With suffix "call", the metric is named usosapi.users.user.call, which keeps it apart from
    // jsonApiCall's outer timer.
    StatsDTimerUtils.timeAsync(s"usosapi.$module.$method" + (if (suffix.isEmpty) "" else s".$suffix")) {
      http(req).map { response =>
        val code = response.getStatusCode
        val body = response.getResponseBody
        // Integer division accepts 200 to 299; a 404 gives 4, so the throw fails the Future.
        if (code / 100 == 2)
          body
        else
          throw UsosApiException(code, body)
      }
    }
  }

  def jsonApiCall[T : JsonReader](
    http: Http,
    module: String,
    method: String,
    params: Traversable[(String, String)] = Map.empty
  ): Future[T] =
    // This timer covers the HTTP call and the JSON conversion together.
    StatsDTimerUtils.timeAsync(s"usosapi.$module.$method") {
      apiCall(http, module, method, params, "call") map { result =>
        StatsDTimerUtils.timeSync(s"usosapi.$module.$method.convert") {
          // Malformed JSON or a shape mismatch throws inside map, which fails the returned Future.
          result.parseJson.convertTo[T]
        }
      }
    }

  // Nested field selections are written as name[sub|fields]
  def flattenFields(fields: Set[_]): String =
    // For example, Set("a", "b" -> Set("c")) gives "a|b[c]", in Set iteration order; elements of
    // any other shape raise MatchError.
    fields map {
      case field: String => field
      case (outer: String, inner: Set[_]) => s"$outer[${flattenFields(inner)}]"
    } mkString "|"

  /**
   * Because future is by-name, the description is logged before the request is built.
   */
  def wrap[T](description: String)(future: => Future[T]): Future[T] = {
    log.debug(description)
    // andThen only logs the outcome; the returned Future keeps the original result.
    future andThen {
      case Success(_) => log.debug(s"$description: success")
      case Failure(e) => log.debug(s"$description: failure: $e")
    }
  }
}

object UsosApiConnector {
  sealed trait UsosApiRequest[T] {
    type Out = T
  }

  object Users {
    case class User(asUserId: UserId, userId: UserId) extends UsosApiRequest[UsosApiData.UserData]
  }

  case class UsosApiException(code: Int, body: String)
    extends Exception(s"Unexpected response status: $code. Response body:\n$body")
}
