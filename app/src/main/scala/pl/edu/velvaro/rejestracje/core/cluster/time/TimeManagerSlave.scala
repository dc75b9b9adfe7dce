/*
 * Keeps this node's clock in step with the cluster master's time offset. Every message except
 * MasterAddress is stashed until a master is known. The actor then asks the timeManagerMaster at
 * that address with ConnectSlave under backoff. On ReturnOffset it applies the offset, acks its
 * parent, replays the stash and switches to online. While online it still accepts MasterAddress to
 * reconnect, applies only offsets that changed, and forwards SetNowCommand to the master.
 */
package pl.edu.velvaro.rejestracje.core.cluster.time

import scala.concurrent.duration._

import akka.actor._
import akka.pattern.{ask, pipe, AskTimeoutException}
import akka.util.Timeout
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManager.MasterAddress
import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.TimeManager._
import pl.edu.velvaro.rejestracje.core.utils.Utils._
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

class TimeManagerSlave(actorLookup: ActorLookup, config: Config) extends Actor with ActorBackoff with ActorLogging with Stash {

    import TimeManagerMaster._

    val system = context.system
    import context._

    val clusterConfig = config.getConfig("registrations.cluster")
    implicit val backoff = new Backoff(clusterConfig.getConfig("backoff"))(system.scheduler, context.dispatcher)

    log.info("Init")

    /**
     * Both stay unset until the first ReturnOffset, and online relies on connectSlaveThen having
     * filled them in.
     */
    var master: ActorRef = _
    var offset: Long = _

    def receive = receiveMasterAddress orElse {
        case _ => stash()
    }

    def receiveMasterAddress: Receive = {
        case MasterAddress(address) =>
            log.info(s"MasterAddress($address)")
            // Clears backoff state left by earlier connection attempts before connecting to the
            // new address.
            backoff.reset()
            connectSlaveThen(address) {
                parent ! Ack
                log.info("Online")
                unstashAll()
                become(online)
            }
    }

    def connectSlaveThen(address: Address)(next: => Unit): Unit = {
        actorBackoff("Connect slave",
            () => {
                implicit val timeout = Timeout(3 seconds)
                actorLookup.myAsk(
                    RootActorPath(address) / "user" / "overlord" / "clusterNode" /
                        "clusterManagerMasterSingleton" / "singleton" /
                        "timeManagerMaster", ConnectSlave(self)
                ) pipeTo self
            }, {
                case ReturnOffset(off) =>
                    log.info(s"ReturnOffset($off)")
                    offset = off
                    // Joda-Time's millis offset is JVM-wide, so every Joda now in this process
                    // shifts, not just this actor's.
                    org.joda.time.DateTimeUtils.setCurrentMillisOffset(offset)
                    master = sender
                    next
            }, receiveMasterAddress, logAsError = {
                case e: AskTimeoutException => false
                case _ => true
            }
        )
    }

    def online: Receive = receiveMasterAddress orElse {
        case ReturnOffset(off) =>
            // Applying the offset only when it differs avoids touching the global Joda clock when
            // the master repeats the same value.
            if (offset != off) {
                log.info(s"ReturnOffset($off), changed")
                offset = off
                org.joda.time.DateTimeUtils.setCurrentMillisOffset(offset)
            }
        case c: SetNowCommand =>
            // forward keeps the original sender, so the master's reply goes straight to whoever
            // issued the command.
            master forward c
    }
}
