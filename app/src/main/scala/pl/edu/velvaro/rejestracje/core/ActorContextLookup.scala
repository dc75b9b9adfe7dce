/*
 * Implements ActorLookup on top of the implicit ActorRefFactory. create spawns an actor with
 * actorOf, while identify, tell and myAsk resolve an ActorPath or path string to an actorSelection
 * and send to it. identify wraps messageId in Akka's Identify, so the target replies with
 * ActorIdentity to the implicit sender.
 */
package pl.edu.velvaro.rejestracje.core

import akka.actor.ActorPath
import akka.actor.ActorRef
import akka.actor.ActorRefFactory
import akka.actor.Identify
import akka.actor.Props
import akka.pattern.ask
import akka.util.Timeout

class ActorContextLookup extends ActorLookup {
  def create(
    props: Props, name: String
  )(implicit
    actorRefFactory: ActorRefFactory
  ): ActorRef = {
    actorRefFactory.actorOf(props, name)
  }

  def identify(
    path: ActorPath, messageId: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit = tell(path, Identify(messageId))

  def identify(
    path: String, messageId: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit = tell(path, Identify(messageId))

  def tell(
    path: ActorPath, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit = actorRefFactory.actorSelection(path) ! message

  def tell(
    path: String, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef
  ): Unit = actorRefFactory.actorSelection(path) ! message

  /**
   * Returns a Future that completes with the reply, or fails with an AskTimeoutException if none
   * arrives within the implicit timeout.
   */
  def myAsk(
    path: ActorPath, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    sender: ActorRef,
    timeout: Timeout
  ) = actorRefFactory.actorSelection(path) ? message

  /**
   * Unlike the ActorPath overload, this one takes no implicit sender.
   */
  def myAsk(
    path: String, message: Any
  )(implicit
    actorRefFactory: ActorRefFactory,
    timeout: Timeout
  ) = actorRefFactory.actorSelection(path) ? message
}
