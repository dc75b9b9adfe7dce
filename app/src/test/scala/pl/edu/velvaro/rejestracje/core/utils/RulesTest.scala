/*
 * Checks several rules of the core code. Capacity is split over numbered exam slots, and admission
 * conditions are judged against grades. Enums are decoded by name, and exchange requests form
 * cycles. Deployer chooses a node under its prefer-mode settings, and Throttler passes or holds
 * requests by recorded times.
 */
package pl.edu.velvaro.rejestracje.core.utils

import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import akka.actor.Address
import pl.edu.velvaro.rejestracje.api.utils.Throttler
import pl.edu.velvaro.rejestracje.core.Common.ClassGroupKey
import pl.edu.velvaro.rejestracje.core.cluster.Deployer
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes.{ExamCondition, GradeValue}
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.exchange.Exchange

class RulesTest {
  def config(s: String) = ConfigFactory.parseString(s)

  @Test def orderSlotsSpreadsCapacityOverNumberedSlots(): Unit = {
    // 10 over 3 slots is 3 with 1 left over, and the extra place goes to slot 1, so the slots hold
    // 4, 3 and 3.
    assertEquals(Seq(ExamSlotNo(1) -> 4, ExamSlotNo(2) -> 3, ExamSlotNo(3) -> 3), Utils.orderSlots(3, 10).toSeq)
    assertEquals(Seq(ExamSlotNo(1) -> 5), Utils.orderSlots(1, 5).toSeq)
    // With 12 slots the keys must still come out numbered 1 to 12 in order.
    assertEquals((1 to 12).map(ExamSlotNo(_)), Utils.orderSlots(12, 24).keys.toSeq)
  }

  @Test def unmetAdmissionConditionsFollowGrades(): Unit = {
    def condition(report: Long, order: Option[Long]) =
      ExamCondition(ExamId(1), ReportId(report), order.map(GradeOrder), order.map(_ => GradeTypeId("5PKT")))
    def grade(order: Long, passing: Boolean) =
      Some(GradeValue(None, s"$order", GradeOrder(order), GradeTypeId("5PKT"), passing))
    // Report 2 has a failing grade, report 3 has none, and report 4 needs order 4 but has 3.
    // Report 6 has a failing grade and a meeting one, and it is met, so one satisfying grade is
    // enough.
    val unmet = Utils.getUnmetAdmissionConditions(Seq(
      condition(1, None) -> grade(3, passing = true),
      condition(2, None) -> grade(2, passing = false),
      condition(3, None) -> None,
      condition(4, Some(4)) -> grade(3, passing = true),
      condition(5, Some(4)) -> grade(5, passing = true),
      condition(6, Some(4)) -> grade(2, passing = false),
      condition(6, Some(4)) -> grade(4, passing = true)
    ))
    assertEquals(Set(ReportId(2), ReportId(3), ReportId(4)), unmet)
  }

  @Test def decodeFindsByCodeAndRefusesUnknown(): Unit = {
    assertEquals(RegistrationType.MicroRound, RegistrationType.decode("MicroRound"))
    // decode goes by the case's name, not by its native code.
    assertEquals('Z', CourseStudentRegistrationStatus.decode("RejectedApplication").nativeCode)
    try {
      RegistrationStatus.decode("A")
      fail()
    } catch {
      case e: IllegalArgumentException => assertEquals("Unknown RegistrationStatus: A", e.getMessage)
    }
  }

  @Test def exchangeFindsCycleOnlyWhenClosed(): Unit = {
    val a = ClassGroupKey(CourseUnitId(1), ClassGroupNo(1))
    val b = ClassGroupKey(CourseUnitId(1), ClassGroupNo(2))
    val c = ClassGroupKey(CourseUnitId(1), ClassGroupNo(3))
    // User 1 leaves a for b and user 2 leaves b for c, which makes an open chain with no cycle.
    val open = new Exchange(Map(), Map()).add(UserId(1), a, b).add(UserId(2), b, c)
    assertEquals(None, open.getCycle(b))
    // User 3 leaving c for a closes the chain into a→b→c→a.
    val closed = open.add(UserId(3), c, a)
    val cycle = closed.getCycle(a).get
    assertEquals(Set(UserId(1), UserId(2), UserId(3)), cycle.map(_._1).toSet)
    // each edge leads from a user's target group back to the group the user leaves
    assertTrue(cycle.contains((UserId(1), (b, a))))
    // Removing any one request of the cycle breaks it.
    assertEquals(None, closed.remove(UserId(2), b, c).getCycle(a))
    // two students want to leave c, for a and for b, which two others want to leave for d
    val d = ClassGroupKey(CourseUnitId(1), ClassGroupNo(4))
    val converging = new Exchange(Map(), Map()).add(UserId(1), a, d).add(UserId(2), b, d).add(UserId(3), c, a).add(UserId(4), c, b)
    // d is wanted twice, but no one leaves it, so nothing closes.
    assertEquals(None, converging.getCycle(d))
  }

  val node1 = Address("akka.tcp", "s", "h1", 1)
  val node2 = Address("akka.tcp", "s", "h2", 2)

  def deployer(mode: String) = {
    val d = new Deployer[Int](config(s"prefer-mode = $mode, prefer-threshold = 1.5"))
    // node1 holds two items and node2 holds one.
    d.addAddress(node1, Set(1, 2))
    d.addAddress(node2, Set(3))
    d
  }

  @Test def deployerHonoursPreferMode(): Unit = {
    assertEquals(node1, deployer("always").deploy(10, Some(node1)))
    assertEquals(node2, deployer("never").deploy(10, Some(node1)))
    val auto = deployer("auto")
    assertEquals(node2, auto.deploy(10, Some(node1)))  // 2 / 1 is past the threshold
    // The deploy before it put item 10 on node2, so both nodes now hold two.
    assertEquals(node1, auto.deploy(11, Some(node1)))  // 2 / 2 is within it
    // Without a preferred node even "always" gives node2, the one with fewer items.
    assertEquals(node2, deployer("always").deploy(10, None))
  }

  @Test def deployerRefusesBadSettingsAndNoAddresses(): Unit = {
    // An unknown mode is refused when the Deployer is built, and so is a threshold below 1.
    for (s <- Seq("prefer-mode = sometimes", "prefer-mode = auto, prefer-threshold = 0.5")) {
      try { new Deployer[Int](config(s)); fail(s) } catch { case _: IllegalArgumentException => }
    }
    // With no addresses added there is nothing to deploy to.
    try { new Deployer[Int](config("prefer-mode = never")).deploy(1); fail() }
    catch { case _: IllegalStateException => }
  }

  @Test def throttlerPassesUntilAverageReachesLowMark(): Unit = {
    // With alpha 1 each record sets the average outright, as the two records below show.
    val throttler = new Throttler(config("low-mark = 100ms, high-mark = 200ms, min-pass-ratio = 0.001, alpha = 1"))
    assertTrue((1 to 100).forall(_ => throttler.pass()))
    throttler.record(1000)
    // 1000ms is past the 200ms high mark, so nearly all calls are held, down towards
    // min-pass-ratio.
    assertTrue((1 to 100).count(_ => throttler.pass()) < 10)
    throttler.record(50)
    // 50ms is under the 100ms low mark, so every call passes again.
    assertTrue((1 to 100).forall(_ => throttler.pass()))
    try {
      // A low mark above the high mark is refused.
      new Throttler(config("low-mark = 300ms, high-mark = 200ms, min-pass-ratio = 0.5, alpha = 1"))
      fail()
    } catch { case _: IllegalArgumentException => }
  }
}
