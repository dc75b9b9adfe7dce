/*
 * Defines, as JUnit tests, the behaviour every DataStorage implementation must share: sessions,
 * exam and token registrations, registration states, preferences, per-slot and per-group
 * statistics, admin values and retention. A subclass provides storage, and each test starts after
 * clearAll. Tests drive the storage only through its Future-returning methods and block on each
 * one with await, so the steps run strictly in order. Fixture builders make exam and token
 * registrations at version 1. assertMissing checks the rule that looking up something absent fails
 * with NoSuchElementException rather than returning a value.
 */
package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

import com.github.nscala_time.time.Imports.DateTime
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{Before, Test}

import pl.edu.velvaro.rejestracje.core.Common.{CourseEditionKey, CourseLink}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage.StudentPreferences
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage._
import pl.edu.velvaro.rejestracje.core.storage.SessionsStorage.Session
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage._

/**
 * What every DataStorage must do; a concrete test class per implementation supplies `storage`.
 */
abstract class DataStorageContract {
  /**
   * Evaluated on every use; the implementations here return one shared instance, which is why
   * clear runs before each test.
   */
  def storage: DataStorage

  /**
   * Blocks the test thread for up to ten seconds. A failed future rethrows its exception here and
   * a slow one throws TimeoutException, so each storage call is finished before the next step
   * starts.
   */
  def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /**
   * Passes only when the future fails with NoSuchElementException. A successful load reaches fail,
   * whose AssertionError is not caught, and any other exception also propagates.
   */
  def assertMissing(future: Future[_]): Unit =
    try { await(future); fail("expected NoSuchElementException") } catch { case _: NoSuchElementException => }

  /**
   * Runs before each test and waits for completion, so data written by one test cannot leak into
   * the next through the shared storage.
   */
  @Before def clear(): Unit = await(storage.clearAll())

  val (u1, u2, u3) = (UserId(1), UserId(2), UserId(3))
  val (e1, e2) = (ExamId(10), ExamId(20))
  val (r1, r2) = (RegistrationId("R1"), RegistrationId("R2"))
  def slot(group: Long, slot: Long) = (ExamGroupNo(group), ExamSlotNo(slot))
  /**
   * Builds an exam registration with its version fixed at 1; tests that compare whole objects rely
   * on that version surviving a round trip.
   */
  def examReg(registered: Option[(ExamGroupNo, ExamSlotNo)], wantRegister: Seq[(ExamGroupNo, ExamSlotNo)] = Nil,
              wantExchange: Seq[(ExamGroupNo, ExamSlotNo)] = Nil, unregister: Boolean = false) =
    StudentExamRegistration(1, registered, wantRegister, wantExchange, unregister)
  val cu = CourseUnitId(100)
  val cu2 = CourseUnitId(200)
  val edition = CourseEditionKey(CourseId("C"), TermId("T"))
  /**
   * An empty group list gives an empty wantRegister map. Otherwise one course edition holds unit
   * cu with the groups in the given order, so the tests can check that order is kept.
   */
  def tokenReg(groups: Seq[Long], exchange: Seq[StudentTokenRegistrationExchange] = Nil,
               unregister: Map[CourseUnitId, ClassGroupNo] = Map.empty) = StudentTokenRegistration(1,
    if (groups.isEmpty) Map.empty else Map(edition -> StudentTokenRegistrationCourseEdition(
      Some(CourseLink(ProgrammeStudentId(5), None)), Map(cu -> groups.map(ClassGroupNo)))),
    exchange, unregister)
  /**
   * Exchange from group 1 of cu to group 2 of cu2, used both as a request and to check exchange
   * statistics across two different units.
   */
  val exchange = StudentTokenRegistrationExchange(cu, ClassGroupNo(1), cu2, ClassGroupNo(2))

  /**
   * loadSessionFromToken takes an instant and finds the session only when it was created after
   * that instant: one minute before creation finds it, one minute after does not.
   */
  @Test def sessionsAreFoundByIdTokenAndTicketUntilRemoved(): Unit = {
    val created = new DateTime(2024, 5, 6, 7, 8, 9)
    val session = Session("s1", u1, "ticket1", Some("token1"), created)
    await(storage.addSession(session))
    await(storage.addSession(Session("s2", u2, "ticket2", None, created)))
    assertEquals(session, await(storage.loadSession("s1")))
    assertEquals(session, await(storage.loadSessionFromToken("token1", created.minusMinutes(1))))
    assertMissing(storage.loadSessionFromToken("token1", created.plusMinutes(1)))
    // A session stored without a token still loads by its ticket and keeps None.
    assertEquals(None, await(storage.loadSessionFromCasTicket("ticket2")).token)
    // Removing s1 must make it vanish from lookups by id and by ticket, while s2 stays.
    await(storage.removeSession("s1"))
    assertMissing(storage.loadSession("s1"))
    assertMissing(storage.loadSessionFromCasTicket("ticket1"))
    assertEquals(u2, await(storage.loadSession("s2")).userId)
  }

  @Test def examRegistrationsAreKeptPerStudentAndExam(): Unit = {
    val reg1 = examReg(Some(slot(1, 2)), wantExchange = Seq(slot(2, 1), slot(1, 1)), unregister = true)
    val reg2 = examReg(None, wantRegister = Seq(slot(2, 2), slot(1, 2)))
    await(storage.setStudentExamRegistration(u1, e1, reg1))
    await(storage.setStudentExamRegistration(u2, e1, reg2))
    await(storage.setStudentExamRegistration(u1, e2, reg2))
    assertEquals(reg1, await(storage.loadStudentExamRegistration(u1, e1)))
    // u2 was stored only for e1, so the pair (u2, e2) is absent.
    assertMissing(storage.loadStudentExamRegistration(u2, e2))
    // Bulk loading returns only exams with a stored row; ExamId(30) is left out of the map rather
    // than failing the call.
    assertEquals(Map(e1 -> reg1, e2 -> reg2), await(storage.loadStudentExamRegistrations(u1, Set(e1, e2, ExamId(30)))))
    // The per-exam view splits rows by request kind and leaves out students with nothing of that
    // kind. u2 has no registered slot and no exchange list, u1 has no registration wishes, and
    // only u1 asked to unregister.
    assertEquals(ExamRegistrations(Map(u1 -> slot(1, 2)), Map(u2 -> reg2.wantRegister),
      Map(u1 -> reg1.wantExchange), Set(u1)), await(storage.loadExamRegistrations(e1)))

    val changed = reg2.copy(version = 2, wantRegister = Seq(slot(3, 3)))
    await(storage.setStudentExamRegistration(u2, e1, changed))
    // Only the requests count here: the version is the storage's own business once the whole exam was read.
    assertEquals(changed.copy(version = 0), await(storage.loadStudentExamRegistration(u2, e1)).copy(version = 0))
    // Both students with a row for e1 count, whatever their requests are.
    assertEquals(Set(u1, u2), await(storage.loadEffectiveStudentsForExamRegistration(e1)))
    // Keeps rows only for students in the given set; u3 had no row, so it is not added.
    await(storage.retainExamRegistrationStudents(e1, Set(u2, u3)))
    assertEquals(Set(u2), await(storage.loadEffectiveStudentsForExamRegistration(e1)))
    // Clearing e1 leaves an empty view, and the next check shows u1's row for e2 untouched.
    await(storage.clearExamRegistrations(e1))
    assertEquals(ExamRegistrations(Map(), Map(), Map(), Set()), await(storage.loadExamRegistrations(e1)))
    assertEquals(reg2, await(storage.loadStudentExamRegistration(u1, e2)))
  }

  @Test def tokenRegistrationsAreKeptPerStudentAndRegistration(): Unit = {
    // Groups 3, 1, 2 are unsorted, so the round trip shows that their order is kept.
    val reg1 = tokenReg(Seq(3, 1, 2), Seq(exchange))
    val reg2 = tokenReg(Nil, unregister = Map(cu -> ClassGroupNo(4)))
    await(storage.setStudentTokenRegistration(u1, r1, reg1))
    await(storage.setStudentTokenRegistration(u2, r1, reg2))
    await(storage.setStudentTokenRegistration(u1, r2, reg2))
    assertEquals(reg1, await(storage.loadStudentTokenRegistration(u1, r1)))
    // Nothing was stored for u2 under r2.
    assertMissing(storage.loadStudentTokenRegistration(u2, r2))
    // Each map holds only students with requests of that kind. u2 wants no groups, so it appears
    // only under unregister, and u1 appears only under register and exchange.
    assertEquals(TokenRegistrations(Map(u1 -> reg1.wantRegister), Map(u1 -> Seq(exchange)),
      Map(u2 -> reg2.wantUnregister)), await(storage.loadTokenRegistrations(r1)))
    // u2 counts as effective although its only request is an unregister.
    assertEquals(Set(u1, u2), await(storage.loadEffectiveStudentsForTokenRegistration(r1)))
    // Clearing r1 must not touch r2, as the last check shows.
    await(storage.clearTokenRegistrations(r1))
    assertEquals(Set(), await(storage.loadEffectiveStudentsForTokenRegistration(r1)))
    assertEquals(reg2, await(storage.loadStudentTokenRegistration(u1, r2)))
  }

  @Test def registrationStatesAreReplacedWhole(): Unit = {
    // Both states are absent before they are set.
    assertMissing(storage.loadExamRegistrationState(e1))
    assertMissing(storage.loadTokenRegistrationState(r1))
    val groups = Map(ExamGroupNo(1) -> ExamGroupRegistrationCapabilities(ExamGroupNo(1), true, false, true))
    val examState = ExamRegistrationState(MicroRound, Some(new DateTime(2024, 1, 1, 10, 0)),
      Some(new DateTime(2024, 1, 1, 11, 0)), Some(ExamRegistrationCapabilities(true, false, true, true, groups)), true, 2, 3)
    await(storage.setExamRegistrationState(e1, examState))
    assertEquals(examState, await(storage.loadExamRegistrationState(e1)))
    // The second state has None where the first had values. Loading it back proves the whole state
    // is replaced, with no field merged from the old one.
    val pending = ExamRegistrationState(PendingRegistration, None, None, None, false, 3, 4)
    await(storage.setExamRegistrationState(e1, pending))
    assertEquals(pending, await(storage.loadExamRegistrationState(e1)))

    // Nested capabilities with two terms of one course must round-trip unchanged.
    val tokenState = TokenRegistrationState(MicroBreak, None, Some(new DateTime(2024, 2, 1, 0, 0)),
      Some(TokenRegistrationCapabilities(RegistrationRoundId(7), Map(CourseId("C") -> Map(
        TermId("T1") -> CourseInRegistrationCapabilities(true), TermId("T2") -> CourseInRegistrationCapabilities(false))))),
      false, 1, 1)
    await(storage.setTokenRegistrationState(r1, tokenState))
    assertEquals(tokenState, await(storage.loadTokenRegistrationState(r1)))
    // Setting r1's state creates nothing for r2.
    assertMissing(storage.loadTokenRegistrationState(r2))
  }

  @Test def onlyFreeTokensPreferencesAreFoundByRegistration(): Unit = {
    // A student with no stored preferences reads as an empty set, not as a failure.
    assertEquals(StudentPreferences(Set()), await(storage.loadStudentPreferences(u1)))
    await(storage.setStudentPreferences(u1, StudentPreferences(Set(r1, r2))))
    // Adding the same preference twice leaves a single entry, so u2 appears once below.
    await(storage.addStudentPreference(u2, r1))
    await(storage.addStudentPreference(u2, r1))
    await(storage.addStudentPreference(u3, r2))
    // The reverse lookup lists every student whose preferences contain the registration: u1 from
    // the bulk set and u2 from the single additions.
    assertEquals(Set(u1, u2), await(storage.loadOnlyFreeTokensPreferences(r1)))
    // Removing one registration keeps the student's other preferences and drops the student only
    // from that registration's lookup.
    await(storage.removeStudentPreference(u1, r1))
    assertEquals(StudentPreferences(Set(r2)), await(storage.loadStudentPreferences(u1)))
    assertEquals(Set(u2), await(storage.loadOnlyFreeTokensPreferences(r1)))
    assertEquals(Set(u1, u3), await(storage.loadOnlyFreeTokensPreferences(r2)))
  }

  /**
   * Stats are keyed by group, then slot. As the data traced here shows, the five numbers after the
   * slot count registration wishes naming the slot, exchanges into it, exchanges out of it,
   * unregister requests from it, and registered students. For group 1 slot 1 that gives 1, 0, 1,
   * 1, 2: u2's second wish, no exchange in, u1's exchange out, u1's unregister, and u1 and u3
   * registered.
   */
  @Test def examStatsCountStoredRequestsAndFollowChanges(): Unit = {
    assertEquals(Map(), await(storage.loadExamRegistrationStats(e1)))
    await(storage.setStudentExamRegistration(u1, e1, examReg(Some(slot(1, 1)), wantExchange = Seq(slot(2, 1)), unregister = true)))
    await(storage.setStudentExamRegistration(u2, e1, examReg(None, wantRegister = Seq(slot(2, 1), slot(1, 1)))))
    await(storage.setStudentExamRegistration(u3, e1, examReg(Some(slot(1, 1)))))
    // u3's wish in e2 must not count toward e1.
    await(storage.setStudentExamRegistration(u3, e2, examReg(None, wantRegister = Seq(slot(1, 1)))))
    await(storage.collectExamRegistrationStats(e1))
    val collected = Map(
      ExamGroupNo(1) -> Map(ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 1, 0, 1, 1, 2)),
      ExamGroupNo(2) -> Map(ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 1, 1, 0, 0, 0)))
    assertEquals(collected, await(storage.loadExamRegistrationStats(e1)))

    // Manual updates adjust single counters. The added wish raises group 2 slot 1's first count to
    // 2, and the unregister removal lowers group 1's fourth count to 0. Removing the exchange
    // lowers the first pair's second count and the second pair's third count.
    await(storage.addRegistrationStats(e1, ExamGroupNo(2), ExamSlotNo(1), doAdd = true, isWantUnregister = false))
    await(storage.addRegistrationStats(e1, ExamGroupNo(1), ExamSlotNo(1), doAdd = false, isWantUnregister = true))
    await(storage.addExchangeStats(e1, ExamGroupNo(2), ExamSlotNo(1), ExamGroupNo(1), ExamSlotNo(1), doAdd = false))
    assertEquals(Map(
      ExamGroupNo(1) -> Map(ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 1, 0, 0, 0, 2)),
      ExamGroupNo(2) -> Map(ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 2, 0, 0, 0, 0))),
      await(storage.loadExamRegistrationStats(e1)))

    // Collecting again recomputes from the stored rows rather than adding to them: group 2's first
    // count falls back to 1, the one stored wish, which undoes the manual increment.
    await(storage.setStudentExamRegistration(u1, e1, examReg(Some(slot(1, 1)))))
    await(storage.collectExamRegistrationStats(e1))
    assertEquals(Map(
      ExamGroupNo(1) -> Map(ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 1, 0, 0, 0, 2)),
      ExamGroupNo(2) -> Map(ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 1, 0, 0, 0, 0))),
      await(storage.loadExamRegistrationStats(e1)))
    // Clearing leaves no groups at all, not zeroed counters.
    await(storage.clearExamRegistrationStats(e1))
    assertEquals(Map(), await(storage.loadExamRegistrationStats(e1)))
  }

  /**
   * Traced from this data, the four token counts are wishes, exchanges into the group, exchanges
   * out of it and unregister requests. Unit cu group 2 has wishes from u1 and u2, unit cu2 group 2
   * is u1's exchange target and u2's unregister, and u3's row in r2 never counts.
   */
  @Test def tokenStatsCountStoredRequestsAndFollowChanges(): Unit = {
    await(storage.setStudentTokenRegistration(u1, r1, tokenReg(Seq(1, 2), Seq(exchange))))
    await(storage.setStudentTokenRegistration(u2, r1, tokenReg(Seq(2), unregister = Map(cu2 -> ClassGroupNo(2)))))
    await(storage.setStudentTokenRegistration(u3, r2, tokenReg(Seq(1))))
    await(storage.collectTokenRegistrationStats(r1))
    assertEquals(Map(
      cu -> Map(ClassGroupNo(1) -> ClassGroupRegistrationStats(1, 0, 1, 0), ClassGroupNo(2) -> ClassGroupRegistrationStats(2, 0, 0, 0)),
      cu2 -> Map(ClassGroupNo(2) -> ClassGroupRegistrationStats(0, 1, 0, 1))),
      await(storage.loadTokenRegistrationStats(r1)))

    await(storage.clearTokenRegistrationStats(r1))
    assertEquals(Map(), await(storage.loadTokenRegistrationStats(r1)))
    // After clearing, updates start from zero. cu group 1 gets a wish and an unregister, and the
    // exchange added twice puts 2 on both of its ends. The final decrement takes the wish count
    // back to 0, while the group's entry remains.
    await(storage.addTokenRegistrationStats(r1, cu, ClassGroupNo(1), increase = true, isWantUnregister = false))
    await(storage.addTokenRegistrationStats(r1, cu, ClassGroupNo(1), increase = true, isWantUnregister = true))
    await(storage.addTokenExchangeStats(r1, cu2, ClassGroupNo(2), cu, ClassGroupNo(1), doAdd = true))
    await(storage.addTokenExchangeStats(r1, cu2, ClassGroupNo(2), cu, ClassGroupNo(1), doAdd = true))
    await(storage.addTokenRegistrationStats(r1, cu, ClassGroupNo(1), increase = false, isWantUnregister = false))
    assertEquals(Map(
      cu -> Map(ClassGroupNo(1) -> ClassGroupRegistrationStats(0, 0, 2, 1)),
      cu2 -> Map(ClassGroupNo(2) -> ClassGroupRegistrationStats(0, 2, 0, 0))),
      await(storage.loadTokenRegistrationStats(r1)))
  }

  /**
   * Admin values are single replaceable settings; the second setEra overwrites the first.
   */
  @Test def adminValuesAreKept(): Unit = {
    await(storage.setEra(3))
    await(storage.setNowOffset(-86400000000L))
    await(storage.setOverrideConfig(ConfigFactory.parseString("a { b = 1, c = [x, y] }")))
    assertEquals(3, await(storage.loadEra()))
    assertEquals(-86400000000L, await(storage.loadNowOffset()))
    // Configs are compared as parsed values, so a different key order and notation still match
    // what was stored.
    assertEquals(ConfigFactory.parseString("a.c = [x, y], a.b = 1"), await(storage.loadOverrideConfig()))
    await(storage.setEra(4))
    assertEquals(4, await(storage.loadEra()))
  }

  /**
   * retainExams drops the registrations, states and stats of exams outside the set; ExamId(30) was
   * never stored, and naming it changes nothing.
   */
  @Test def retainingDropsEverythingOfOtherExamsAndRegistrations(): Unit = {
    val state = ExamRegistrationState(PendingRegistration, None, None, None, false, 0, 0)
    for (exam <- Seq(e1, e2)) {
      await(storage.setStudentExamRegistration(u1, exam, examReg(Some(slot(1, 1)))))
      await(storage.setExamRegistrationState(exam, state))
      await(storage.collectExamRegistrationStats(exam))
    }
    await(storage.retainExams(Set(e2, ExamId(30))))
    assertMissing(storage.loadStudentExamRegistration(u1, e1))
    assertMissing(storage.loadExamRegistrationState(e1))
    assertEquals(Map(), await(storage.loadExamRegistrationStats(e1)))
    assertEquals(state, await(storage.loadExamRegistrationState(e2)))
    assertEquals(1, await(storage.loadExamRegistrationStats(e2)).size)

    // retainRegistrations likewise drops token registrations, states and the matching entry in
    // each student's preferences, while keeping those of r2.
    val tokenState = TokenRegistrationState(PendingRegistration, None, None, None, false, 0, 0)
    for (registration <- Seq(r1, r2)) {
      await(storage.setStudentTokenRegistration(u1, registration, tokenReg(Seq(1))))
      await(storage.setTokenRegistrationState(registration, tokenState))
      await(storage.addStudentPreference(u1, registration))
    }
    await(storage.retainRegistrations(Set(r2)))
    assertMissing(storage.loadStudentTokenRegistration(u1, r1))
    assertMissing(storage.loadTokenRegistrationState(r1))
    assertEquals(StudentPreferences(Set(r2)), await(storage.loadStudentPreferences(u1)))
    assertEquals(tokenState, await(storage.loadTokenRegistrationState(r2)))
    assertEquals(Set(u1), await(storage.loadEffectiveStudentsForTokenRegistration(r2)))
  }
}
