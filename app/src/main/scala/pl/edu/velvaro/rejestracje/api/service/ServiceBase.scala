/*
 * Base class of the route services: it reads the service settings, builds the ask timeout and a
 * student cache, and offers directives that a subclass composes into its route. A route typically
 * extracts parameters with anyParam, authenticates with withAuthentication and ends in a method
 * helper, which filters on the HTTP method and runs completeFuture. completeFuture turns a failure
 * into the status ResponseErrorSelector picks and logs only those mapped to 500.
 */
package pl.edu.velvaro.rejestracje.api.service

import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

import akka.actor.{ActorRef, ActorSystem}
import akka.event.{Logging, LoggingAdapter}
import akka.http.scaladsl.common.NameReceptacle
import akka.http.scaladsl.marshalling.ToResponseMarshaller
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.{`Cache-Control`, CacheDirectives, HttpOrigin}
import akka.http.scaladsl.server.{Directive, Directive0, Directive1, Directives, Route}
import akka.http.scaladsl.unmarshalling.FromStringUnmarshaller
import akka.util.Timeout
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.api.cache.StudentCache
import pl.edu.velvaro.rejestracje.api.session.UserSession
import pl.edu.velvaro.rejestracje.api.utils.{ServiceAvailabilityMonitor, Throttler}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient
import pl.edu.velvaro.rejestracje.stats.Timer

/**
 * Directives the services share: sessions, caching headers, throttling, availability, and
 * completing with a future whose failure is answered through DefaultMarshallers.
 */
abstract class ServiceBase(
  manager: ActorRef,
  userAuthenticator: UserAuthenticator,
  usosApiClient: UsosApiClient,
  database: Database,
  config: Config
)(implicit
  system: ActorSystem,
  executionContext: ExecutionContext,
  statsd: StatsDClient
) extends Directives with CommonJsonFormats with DefaultMarshallers {

  val log: LoggingAdapter = Logging(system, getClass)

  val registrationsConfig: Config = config getConfig "registrations"
  val serviceConfig: Config = registrationsConfig getConfig "service"

  /**
   * Any HOCON duration is accepted, e.g. 5s gives 5000 ms; being implicit, it is picked up by asks
   * in subclasses.
   */
  implicit val timeout: Timeout = Timeout(serviceConfig.getDuration("timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)

  /**
   * Built in the constructor, so each service instance has its own cache.
   */
  val studentCache = new StudentCache(manager)

  /**
   * Origins that login callbacks may point at; without the setting any origin is allowed.
   */
  val safeOrigins: Option[Set[HttpOrigin]] =
    Try(serviceConfig.getStringList("safe-origins").asScala.map(HttpOrigin(_)).toSet).toOption

  def liftOption[A, B](f: A => B, x: Option[A]): Option[B] = x.map(f)

  /**
   * A parameter of the query or of the form, by name or by name and type ('id.as[Long]).
   */
  def anyParam[A](magnet: ServiceBase.AnyParamMagnet[A]): Directive1[A] = magnet.directive

  def withAuthentication: Directive1[UserSession] = userAuthenticator.authenticate

  def withCompression: Directive0 = encodeResponse

  def withCache(seconds: Int): Directive0 =
    respondWithHeader(`Cache-Control`(CacheDirectives.public, CacheDirectives.`max-age`(seconds)))

  def withoutCache: Directive0 =
    respondWithHeader(`Cache-Control`(CacheDirectives.`no-cache`, CacheDirectives.`no-store`))

  /**
   * Refuses some requests while the average time of the throttled ones is high, and records how
   * long each took.
   */
  def withThrottling(throttler: Throttler): Directive0 = Directive { inner => ctx =>
    // A refused request gets 503 and is neither run nor recorded.
    if (!throttler.pass()) ctx.complete(StatusCodes.ServiceUnavailable)
    else {
      val timer = Timer()
      // The timer starts before the inner route runs, and andThen records the elapsed milliseconds
      // when its result completes, successful or not, leaving the result unchanged.
      inner(())(ctx).andThen { case _ => throttler.record(timer.getMillis) }
    }
  }

  def withServiceAvilabilityVerification(monitor: ServiceAvailabilityMonitor): Directive0 = Directive { inner => ctx =>
    // Checked on each request, so answers are 503 for as long as the monitor reports the service
    // unavailable.
    if (monitor.serviceNotAvailable) ctx.complete(StatusCodes.ServiceUnavailable) else inner(())(ctx)
  }

  /**
   * Whether the signed-in user may act as another one, as the university API says.
   */
  def canImpersonate(userId: UserId, asUserId: UserId): Future[Boolean] =
    usosApiClient.user(userId, asUserId).map(_.canIDebug)

  def completeFuture[T](future: => Future[T])(implicit marshaller: ToResponseMarshaller[T]): Route =
    // Evaluating the by-name future inside flatMap means an exception thrown while building it
    // becomes a failed future, answered below, instead of escaping the route.
    onComplete(Future.successful(()).flatMap(_ => future)) {
      case Success(value) => complete(value)
      case Failure(e) =>
        val status = ResponseErrorSelector(e)
        // Statuses other than 500 are not logged; the body is the exception's message, or its
        // toString when the message is null.
        if (status == StatusCodes.InternalServerError) log.error(e, "Request failed")
        complete(status -> Option(e.getMessage).getOrElse(e.toString))
    }

  /**
   * The future is passed by name down to completeFuture, so it is built only when the method
   * matches; in put ~ delete, only the matching action runs.
   */
  def getWithComplete[T: ToResponseMarshaller](future: => Future[T]): Route = get(completeFuture(future))
  def putWithComplete[T: ToResponseMarshaller](future: => Future[T]): Route = put(completeFuture(future))
  def deleteWithComplete[T: ToResponseMarshaller](future: => Future[T]): Route = delete(completeFuture(future))
  def postWithComplete[T: ToResponseMarshaller](future: => Future[T]): Route = post(completeFuture(future))
}

object ServiceBase {
  /**
   * Magnet for anyParam: the implicit conversions below turn a Symbol or a NameReceptacle into the
   * directive, e.g. 'id gives a String and 'id.as[Long] a Long.
   */
  class AnyParamMagnet[A](val directive: Directive1[A])

  object AnyParamMagnet {
    import Directives._

    implicit def fromName(name: Symbol): AnyParamMagnet[String] =
      // The query parameter is tried first and the form field only if it is absent; without either
      // the request is rejected.
      new AnyParamMagnet(parameter(name) | formField(name))

    implicit def fromReceptacle[T](receptacle: NameReceptacle[T])(implicit fromString: FromStringUnmarshaller[T]): AnyParamMagnet[T] =
      new AnyParamMagnet(parameter(receptacle) | formField(receptacle))
  }
}
