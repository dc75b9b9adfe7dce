package pl.edu.velvaro.rejestracje.core.utils

import akka.actor.ActorRef
import akka.pattern.{ask, AskTimeoutException}
import akka.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

class Repeater(defaultMaxRetries: Int = 1)
  (implicit executionContext: ExecutionContext) {

  def retry(receiver: ActorRef, message: Any, maxRetries: Int = defaultMaxRetries)
    (implicit timeout: Timeout): Future[Any] = {
    // Other failures, and a timeout once retries run out, are passed on unchanged
    (receiver ? message).recoverWith {
      // Each retry resends the message and waits a full timeout again, so one call makes at most
      // maxRetries + 1 attempts.
      case _: AskTimeoutException if maxRetries > 0 =>
        retry(receiver, message, maxRetries - 1)
    }
  }
}
