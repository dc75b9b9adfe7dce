/*
 * Reaches actors by their path: the one concrete method resolves the per-registration stats actor
 * under the manager's tokenRegistrationRunners and asks it with GetStats, while create, identify,
 * tell and myAsk are left for implementers to define. Every operation takes an ActorRefFactory
 * implicitly, so each caller supplies the actor context or system that resolves the paths.
 */
package pl.edu.velvaro.rejestracje.core

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import akka.actor.ActorPath
import akka.actor.ActorRef
import akka.actor.ActorRefFactory
import akka.actor.Props
import akka.pattern.ask
import akka.util.Timeout

import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData.TokenRegistrationStats
import pl.edu.velvaro.rejestracje.core.runner.RegistrationStatsWorker.GetStats

trait ActorLookup {
  /**
   * The returned Future also fails when the reply is not a TokenRegistrationStats, because mapTo
   * casts the answer.
   */
  def askTokenStatsRunner(
    registrationId: String
  )(implicit
    actorRefFactory: ActorRefFactory,
    timeout: Timeout,
    executionContext: ExecutionContext
  ): Future[TokenRegistrationStats] = {
    // resolveOne fails with ActorNotFound when no stats actor exists for this registration, and
    // then no GetStats is sent; the resolution and the ask each get their own full timeout.
    actorRefFactory.actorSelection(s"/user/overlord/manager/tokenRegistrationRunners/$registrationId/stats")
      .resolveOne()
      .flatMap(runner => (runner ? GetStats(registrationId)).mapTo[TokenRegistrationStats])
  }

  def create(
    props: Props, name: String
  )(implicit
    actorRefFactory: ActorRefFactory
  ): ActorRef

  def identify(
    path: ActorPath, messageId: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit

  def identify(
    path: String, messageId: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit

  def tell(
    path: ActorPath, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit

  def tell(
    path: String, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit

  def myAsk(
    path: ActorPath, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef,
    timeout: Timeout
  ): Future[Any]

  /**
   * Unlike the ActorPath overload, this one takes no implicit sender.
   */
  def myAsk(
    path: String, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    timeout: Timeout
  ): Future[Any]
}
