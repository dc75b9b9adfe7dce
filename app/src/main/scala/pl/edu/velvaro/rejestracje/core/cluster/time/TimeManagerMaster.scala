/*
 * Keeps the cluster-wide offset of "now" from real time in milliseconds and sends it to each
 * connected slave. The stored offset is loaded at construction: a missing value gives 0, and any
 * other failure is logged and also gives 0. Messages are stashed until then. Once online,
 * SetNowCommand changes the offset and pushes it to every slave after it is stored.
 */
package pl.edu.velvaro.rejestracje.core.cluster.time

import akka.actor._
import akka.pattern.pipe

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.TimeManager.SetNowCommand
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.time.Clock

object TimeManagerMaster {
  case class ConnectSlave(slave: ActorRef)
  case class ReturnOffset(offset: Long)
}

/**
 * Holds the offset of "now" from the real time for the whole cluster, kept in the admin storage:
 * every slave gets it when it connects and again whenever SetNowCommand changes it.
 */
class TimeManagerMaster(dataStorage: DataStorage) extends Actor with ActorLogging with Stash {
  import TimeManagerMaster._
  import context.dispatcher

  var slaves = Set.empty[ActorRef]

  log.info("Init")
  dataStorage.loadNowOffset().recover { case _: NoSuchElementException => 0L }.map(ReturnOffset) pipeTo self

  def receive: Receive = {
    case ReturnOffset(offset) =>
      log.info(s"Offset $offset")
      unstashAll()
      context.become(online(offset))
    case Status.Failure(e) =>
      log.error(e, "Could not load the offset, starting from the real time")
      unstashAll()
      context.become(online(0))
    case _ =>
      stash()
  }

  def online(offset: Long): Receive = {
    case ConnectSlave(slave) =>
      // Watching the slave lets Terminated remove it from the set.
      slaves += context.watch(slave)
      slave ! ReturnOffset(offset)

    case Terminated(slave) =>
      slaves -= slave

    case SetNowCommand(now) =>
      // None goes back to real time (0). A requested now one hour ahead of the real clock gives
      // 3600000.
      val newOffset = now.fold(0L)(_.getMillis - Clock.realNow().getMillis)
      // sender() and slaves are read now because the future callback runs later, when both may
      // have changed.
      val requester = sender()
      val current = slaves
      // The new offset applies immediately; if the write fails, the requester gets the failure and
      // the slaves are not sent the new value.
      context.become(online(newOffset))
      dataStorage.setNowOffset(newOffset).map { _ =>
        current.foreach(_ ! ReturnOffset(newOffset))
        Ack
      } pipeTo requester
  }
}
