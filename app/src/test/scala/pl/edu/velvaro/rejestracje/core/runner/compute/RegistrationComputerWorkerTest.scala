package pl.edu.velvaro.rejestracje.core.runner.compute

import scala.concurrent.duration._

import akka.actor.{ActorSystem, Props}
import akka.testkit.TestProbe
import com.timgroup.statsd.NoOpStatsDClient
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.compute.RegistrationComputerWorker._

object RegistrationComputerWorkerTest {
  implicit val system = ActorSystem("computer")
  val worker = system.actorOf(Props(new RegistrationComputerWorker()(new NoOpStatsDClient, ConfigFactory.load())))

  def ask(request: Any): Any = {
    val probe = TestProbe()
    probe.send(worker, request)
    probe.expectMsgType[Any](30.seconds)
  }

  @AfterClass def stop(): Unit = system.terminate()
}

class RegistrationComputerWorkerTest {
  import RegistrationComputerWorkerTest._

  val (u1, u2, u3) = (UserId(1), UserId(2), UserId(3))
  val (g1, g2) = (ExamGroupNo(1), ExamGroupNo(2))
  val (s1, s2) = (ExamSlotNo(1), ExamSlotNo(2))
  val (cu10, cu20) = (CourseUnitId(10), CourseUnitId(20))
  val (c1, c2, c3) = (ClassGroupNo(1), ClassGroupNo(2), ClassGroupNo(3))
  val t = TokenTypeId("T")

  @Test def examLotteryGrantsEarlierFreeWishesAndFreedSeats(): Unit = {
    // u1 leaves g1/s1; u2 prefers it to g1/s2, which u3 wants.
    assertEquals(
      ExamComputeResult(Set((u2, g1, s1), (u3, g1, s2)), Set(), Set((u1, g1, s1))),
      ask(ExamComputeRequest(
        Map(u1 -> (g1, s1)),
        Map(u2 -> Seq((g1, s1), (g1, s2)), u3 -> Seq((g1, s2))),
        Map(), Set(u1),
        Map(g1 -> Map(s1 -> 1, s2 -> 2)))))
  }

  @Test def examLotteryKeepsCapacitiesAndRegistrations(): Unit = {
    // Both seats are taken: u1 may not move into u2's, u3 gets neither, nobody is dropped.
    assertEquals(
      ExamComputeResult(Set(), Set(), Set()),
      ask(ExamComputeRequest(
        Map(u1 -> (g1, s1), u2 -> (g2, s1)),
        Map(u3 -> Seq((g2, s1), (g1, s1))),
        Map(u1 -> Seq((g2, s1))), Set(),
        Map(g1 -> Map(s1 -> 1), g2 -> Map(s1 -> 1)))))
    // A free seat in the exchange list is taken, and the seat left behind goes to u3.
    assertEquals(
      ExamComputeResult(Set((u3, g1, s1)), Set((u1, (g1, s1), (g2, s2))), Set()),
      ask(ExamComputeRequest(
        Map(u1 -> (g1, s1), u2 -> (g2, s1)),
        Map(u3 -> Seq((g1, s1))),
        Map(u1 -> Seq((g2, s1), (g2, s2))), Set(),
        Map(g1 -> Map(s1 -> 1), g2 -> Map(s1 -> 1, s2 -> 1)))))
    assertEquals(ExamComputeResult(Set(), Set(), Set()),
      ask(ExamComputeRequest(Map(), Map(), Map(), Set(), Map(g1 -> Map(s1 -> 1)))))
  }

  @Test def tokenLotteryKeepsBudgetsAndFreesSeatsAndTokens(): Unit = {
    // u1 leaves cu10/c1 and can then afford cu20; u2 cannot; u3 gets the freed seat, its first wish.
    assertEquals(
      TokenComputeResult(Set((u1, cu20, c1), (u3, cu10, c1)), Set(), Set((u1, cu10, c1))),
      ask(TokenComputeRequest(
        Map(u1 -> Map(cu10 -> c1)),
        Map(u1 -> Map(cu20 -> Seq(c1)), u2 -> Map(cu20 -> Seq(c1)), u3 -> Map(cu10 -> Seq(c1, c2))),
        Map(), Map(u1 -> Set(cu10)),
        Map(cu10 -> Map(c1 -> 1, c2 -> 1), cu20 -> Map(c1 -> 5)),
        Map(cu10 -> (t, 2), cu20 -> (t, 3)),
        Map(u1 -> Map(t -> 3), u2 -> Map(t -> 2), u3 -> Map(t -> 2)))))
  }

  @Test def tokenLotteryRefusesFullGroupsAndSecondGroups(): Unit = {
    // u1's first exchange target is full, its second is free; u2 already has a group in cu10.
    assertEquals(
      TokenComputeResult(Set(), Set((u1, (cu10, c1), (cu10, c3))), Set()),
      ask(TokenComputeRequest(
        Map(u1 -> Map(cu10 -> c1), u2 -> Map(cu10 -> c2)),
        Map(u2 -> Map(cu10 -> Seq(c3))),
        Map(u1 -> Seq(cu10 -> (cu10, c2), cu10 -> (cu10, c3))), Map(),
        Map(cu10 -> Map(c1 -> 1, c2 -> 1, c3 -> 1)),
        Map(cu10 -> (t, 1)),
        Map(u1 -> Map(t -> 5), u2 -> Map(t -> 5)))))
    assertEquals(TokenComputeResult(Set(), Set(), Set()),
      ask(TokenComputeRequest(Map(), Map(), Map(), Map(), Map(), Map(), Map())))
  }
}
