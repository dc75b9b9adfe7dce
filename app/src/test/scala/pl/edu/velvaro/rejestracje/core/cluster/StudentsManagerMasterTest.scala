/*
 * Checks that the students master lists the students a reconnecting slave brings and forgets each
 * one once its actor stops. A TestProbe connects as the slave with ConnectSlave and gets Ack. The
 * master is then told which slave addresses are live, and its stats are read by asking GetStats.
 */
package pl.edu.velvaro.rejestracje.core.cluster

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.{ActorSystem, Props}
import akka.cluster.Cluster
import akka.pattern.ask
import akka.testkit.TestProbe
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import pl.edu.velvaro.rejestracje.TestProgram.eventually
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.cluster.student.StudentsManagerMaster
import pl.edu.velvaro.rejestracje.core.cluster.student.StudentsManagerMaster.{ConnectSlave, GetStats, ReturnStats}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId

class StudentsManagerMasterTest {
  @Test def studentsOfAReconnectingSlaveAreForgottenOnceTheyStop(): Unit = {
    implicit val system: ActorSystem = ActorSystem("students")
    implicit val timeout: Timeout = 5.seconds
    try {
      val address = Cluster(system).selfAddress
      val master = system.actorOf(Props(classOf[StudentsManagerMaster], address, ConfigFactory.load()))
      // Asks the master each time it is read, and merges the user-id collections in the stats'
      // students map into one set.
      def students = Await.result((master ? GetStats).mapTo[ReturnStats], 5.seconds).students.values.flatten.toSet
      // a slave comes back with a student still running on it
      val (slave, student) = (TestProbe(), system.actorOf(Props.empty, "7"))
      slave.send(master, ConnectSlave(slave.ref, Map(UserId(7) -> student)))
      slave.expectMsg(Ack)
      // Gives the system's own address as the only slave address.
      master ! ClusterManager.SlaveAddresses(Set(address))
      assertEquals(Set(UserId(7)), students)
      system.stop(student)
      // The stopped student must leave the stats with no further message from the slave.
      assertEquals(Set(), eventually(students)(_.isEmpty, seconds = 5))
    } finally system.terminate()
  }
}
