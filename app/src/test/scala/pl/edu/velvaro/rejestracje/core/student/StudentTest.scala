/*
 * Exercises student actions end to end. Each test seeds source tables with insert and table, sets
 * a registration state in dataStorage, sends actions through act, and compares the answer with Ack
 * or with the exception the action was refused with; it then reads back what was stored. The exam
 * and token tests cover refusals and the ordering of wishes. The direct token tests cover group
 * limits and exchange cycles as seen in the database's registered students. The last test follows
 * a notification channel from its first state to logout. Each test uses its own exam or
 * registration id.
 */
package pl.edu.velvaro.rejestracje.core.student

import scala.util.Try

import akka.cluster.pubsub.{DistributedPubSub, DistributedPubSubMediator}
import akka.http.scaladsl.model.sse.ServerSentEvent
import akka.pattern.ask
import akka.stream.scaladsl.{Sink, Source}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import spray.json._

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.api.session.UserSession
import pl.edu.velvaro.rejestracje.core.Common.{Ack, ClassGroupKey, CourseEditionKey, ExamSlotKey}
import pl.edu.velvaro.rejestracje.core.StudentsManager.LogoutRequest
import pl.edu.velvaro.rejestracje.core.database.TestDatabase.table
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.event.Events.NotifyById
import pl.edu.velvaro.rejestracje.core.runner.RegistrationRunnersTest._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.runner.token.DirectTokenRegistrationRunner
import pl.edu.velvaro.rejestracje.core.runner.token.DirectTokenRegistrationRunner.{GetRegistrationsData, MessageEnvelope}
import pl.edu.velvaro.rejestracje.core.sse.ChannelManager
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage.StudentExamRegistration
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage._
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage.{StudentTokenRegistrationCourseEdition, StudentTokenRegistrationExchange}
import pl.edu.velvaro.rejestracje.core.student.RegistrationWorker.Exceptions._
import pl.edu.velvaro.rejestracje.core.student.TokenRegistrationWorker.Exceptions.ClassGroupLimitE
import pl.edu.velvaro.rejestracje.core.student.action.exam.{ExamRegistrationAction => E}
import pl.edu.velvaro.rejestracje.core.student.action.token.{TokenDirectRegistrationAction, TokenRegistrationAction => T}
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages

class StudentTest {
  val (g1, g2, g3, s1, s2) = (ClassGroupNo(1), ClassGroupNo(2), ClassGroupNo(3), ExamSlotNo(1), ExamSlotNo(2))
  val (cu, other, direct) = (CourseUnitId(1100), CourseUnitId(1101), CourseUnitId(1102))
  def key(courseUnitId: CourseUnitId, classGroupNo: ClassGroupNo) = ClassGroupKey(courseUnitId, classGroupNo)

  @Test def examActionsAreStoredOrRefusedForTheirReason(): Unit = {
    val exam = ExamId(101)
    insert(
      table("DZ_EGZAMINY", "prz_kod czy_priorytety czy_pokazywac_prow id nazwa limit_preferencji cdyd_kod", "C8-F 1 0 101 F 2 T8"),
      table("DZ_ZALICZENIA_PRZEDMIOTOW", "prz_kod status_rej cdyd_kod os_id", "C8-F A T8 1100", "C8-F A T8 1101"))
    // Builds a group's capabilities entry; only canRegister varies, so eg2 refuses registration.
    def group(no: ExamGroupNo, canRegister: Boolean) = no -> ExamGroupRegistrationCapabilities(no, canRegister, canUnregister = true, hasAccess = true)
    val (eg1, eg2) = (ExamGroupNo(1), ExamGroupNo(2))
    // canExchange is false, so every exchange asked for in this test is refused.
    val capabilities = ExamRegistrationCapabilities(canRegister = true, canExchange = false, canUnregister = true, hasAccess = true,
      Map(group(eg1, canRegister = true), group(eg2, canRegister = false)))
    // Replaces the exam's whole state; the version argument lets the test change it underneath a
    // running action.
    def setState(isDirty: Boolean, version: Int) =
      await(dataStorage.setExamRegistrationState(exam, ExamRegistrationState(MicroRound, None, None, Some(capabilities), isDirty, 1, version)))
    def want(user: Long, group: ExamGroupNo, slot: Int, priority: Int) = act(user, E.WantRegister(ExamSlotKey(exam, group, ExamSlotNo(slot)), priority))
    def stored(user: Long) = await(dataStorage.loadStudentExamRegistration(UserId(user), exam))

    // A dirty state refuses actions with MicroRoundInactiveException; a clean one at version 1
    // lets them through to the checks below.
    setState(isDirty = true, 0)
    assertEquals(MicroRoundInactiveException(), want(1100, eg1, 1, 0))
    setState(isDirty = false, 1)
    // 1101 is already registered in eg1 slot 1, so its wish below is refused with
    // AlreadyRegisteredException.
    await(dataStorage.setStudentExamRegistration(UserId(1101), exam, StudentExamRegistration(0, Some((eg1, s1)), Seq(), Seq(), isWantUnregister = false)))
    // user 1102 is no student of the exam's course; the exam takes 2 preferences
    assertEquals(Seq(Ack, Ack, PreferencePriorityException(2), PreferenceLimitException(2), RegistrationDisabledException(),
      RegistrationDisabledException(), AlreadyRegisteredException()),
      Seq(want(1100, eg1, 1, 0), want(1100, eg1, 2, 0), want(1100, eg1, 3, 3), want(1100, eg1, 3, 0), want(1100, eg2, 1, 0),
        want(1102, eg1, 1, 0), want(1101, eg1, 2, 0)))
    // Of the seven wishes, slot 1 and then slot 2, both at priority 0, are accepted, and the later
    // one goes first. Priority 3 is out of range, a third wish exceeds the count, eg2 has
    // canRegister false, and 1101 is already registered.
    assertEquals(Seq((eg1, s2), (eg1, s1)), stored(1100).wantRegister)
    // 1100 has no registration to drop and exchanges are disabled; 1101's unregister is accepted
    // and stored as a flag.
    assertEquals(Seq(NotRegisteredException(), ExchangeDisabledException(), Ack), Seq(act(1100, E.WantUnregister(exam)),
      act(1101, E.WantExchange(ExamSlotKey(exam, eg1, s2), 0)), act(1101, E.WantUnregister(exam))))
    assertTrue(stored(1101).isWantUnregister)

    // the state changes while the worker waits for the exam's table
    val lock = database.db.source.createConnection()
    // Counts database threads waiting for a table lock on a query that mentions the exam id, read
    // from information_schema.PROCESSLIST.
    def waiting = {
      val result = lock.createStatement.executeQuery(
        "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE STATE LIKE 'Waiting for table%' AND INFO LIKE '%101%'")
      result.next()
      result.getInt(1)
    }
    try {
      // The lock is taken before the action is sent, so the worker cannot read the exam until the
      // unlock.
      lock.createStatement.execute("LOCK TABLES DZ_EGZAMINY WRITE")
      val answer = student(1100) ? E.AbandonRegister(ExamSlotKey(exam, eg1, s1))
      // Waits until the worker is actually blocked, so the version change lands between its read
      // of the state and its write.
      eventually(waiting)(_ > 0)
      // Version 2 differs from the version 1 the worker started with, so after the unlock the
      // action fails with VersionException instead of storing.
      setState(isDirty = false, 2)
      lock.createStatement.execute("UNLOCK TABLES")
      assertEquals(VersionException(), Try(await(answer)).failed.get)
    } finally lock.close()
    // The refused abandon left both wishes in place.
    assertEquals(2, stored(1100).wantRegister.size)
  }

  @Test def tokenActionsAreStoredOrRefusedForTheirReason(): Unit = {
    val r8t = RegistrationId("R8T")
    insert(
      table("DZ_REJESTRACJE_ZETONOWE", "opis kod czy_podpiecia_wymagane status jed_org_kod rodzaj", "R8T R8T 0 A F8 M"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do id czy_dedykowane czy_gielda czy_tylko_uprawnieni liczba_wyb nazwa rej_kod",
        "2020-01-01T00:00:00 2020-01-02T00:00:00 1100 0 0 0 2 T R8T"),
      table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "C8-T R8T A T8", "C8-U R8T A T8"),
      table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "CW C8-T 1100 T8", "CW C8-U 1101 T8"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id nr", "5 1100 1", "5 1100 2", "5 1100 3", "5 1101 1"),
      table("DZ_OSOBY_GRUP", "gr_nr zaj_cyk_id os_id", "1 1100 1101"))
    // the course of unit 1101 is not open
    val term = TermId("T8")
    val capabilities = TokenRegistrationCapabilities(RegistrationRoundId(1100), Map(
      CourseId("C8-T") -> Map(term -> CourseInRegistrationCapabilities(true)), CourseId("C8-U") -> Map(term -> CourseInRegistrationCapabilities(false))))
    // Only isDirty changes between calls; the version stays 0.
    def setState(isDirty: Boolean) =
      await(dataStorage.setTokenRegistrationState(r8t, TokenRegistrationState(MicroRound, None, None, Some(capabilities), isDirty, 1, 0)))
    // Every wish is for registration r8t with no course link.
    def want(user: Long, unit: CourseUnitId, group: ClassGroupNo, priority: Int) = act(user, T.WantRegister(r8t, key(unit, group), priority, None))
    def stored(user: Long) = await(dataStorage.loadStudentTokenRegistration(UserId(user), r8t))

    setState(isDirty = true)
    assertEquals(MicroRoundInactiveException(), want(1100, cu, g1, 0))
    setState(isDirty = false)
    // the round takes 2 preferences; user 1101 is in group 1 of unit 1100
    assertEquals(Seq(Ack, Ack, PreferencePriorityException(2), PreferenceLimitException(2), RegistrationDisabledException(), AlreadyRegisteredException()),
      Seq(want(1100, cu, g1, 0), want(1100, cu, g2, 0), want(1100, cu, g3, 3), want(1100, cu, g3, 0), want(1100, other, g1, 0), want(1101, cu, g2, 0)))
    // Of the six wishes, the two at priority 0 for cu are accepted. Priority 3 is out of range, a
    // third wish exceeds the count, unit other belongs to the closed course, and 1101 already has
    // group 1 of cu. The stored list puts the later wish, g2, first, under edition C8-T with no
    // link.
    assertEquals(Map(CourseEditionKey(CourseId("C8-T"), term) -> StudentTokenRegistrationCourseEdition(None, Map(cu -> Seq(g2, g1)))), stored(1100).wantRegister)
    // 1100 holds no group to drop. 1101's exchange to unit other is refused while the one within
    // cu is accepted, and its unregister is accepted too.
    assertEquals(Seq(NotRegisteredException(), ExchangeDisabledException(), Ack, Ack), Seq(act(1100, T.WantUnregister(r8t, key(cu, g1))),
      act(1101, T.WantExchange(r8t, key(cu, g1), key(other, g1), 0)), act(1101, T.WantExchange(r8t, key(cu, g1), key(cu, g2), 0)),
      act(1101, T.WantUnregister(r8t, key(cu, g1)))))
    // Both of 1101's requests are stored: the exchange from g1 to g2 and the unregister from g1.
    assertEquals((Seq(StudentTokenRegistrationExchange(cu, g1, cu, g2)), Map(cu -> g1)), (stored(1101).wantExchange, stored(1101).wantUnregister))
    // An unknown registration id makes the action answer with NoSuchElementException.
    assertTrue(act(1100, T.WantRegister(RegistrationId("R8X"), key(cu, g1), 0, None)).isInstanceOf[NoSuchElementException])
  }

  /**
   * The round spans from yesterday to tomorrow and each seeded group has a limit of one place;
   * accepted actions show up at once in the database's registered students, which the final check
   * reads.
   */
  @Test def directRegistrationFillsAGroupThenExchangesInACycle(): Unit = {
    val (r8d, now) = (RegistrationId("R8D"), DateTime.now)
    insert(
      table("DZ_REJESTRACJE_ZETONOWE", "opis kod czy_podpiecia_wymagane status jed_org_kod rodzaj", "R8D R8D 0 A F8 Z"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do id czy_dedykowane czy_gielda czy_tylko_uprawnieni nazwa rej_kod",
        s"${at(now.minusDays(1))} ${at(now.plusDays(1))} 1101 0 1 0 T R8D"),
      table("DZ_TYPY_ZETONOW", "opis kod czy_aktywny", "T8D T8D 1"),
      table("DZ_CENY_ZETONOW", "rej_kod tzet_kod", "R8D T8D"),
      table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "C8-D R8D A T8"),
      table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "CW C8-D 1102 T8"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id nr", "1 1102 1", "1 1102 2", "1 1102 3"),
      table("DZ_ZETONY_ZAJEC", "liczba zaj_cyk_id tzet_kod", "1 1102 T8D"),
      table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", "2 0 2 T8D 1100", "2 0 2 T8D 1101", "2 0 2 T8D 1102"))
    // Every wish uses unit direct at priority 0.
    def want(user: Long, group: ClassGroupNo) = act(user, T.WantRegister(r8d, key(direct, group), 0, None))
    // 1100 fills group 1, so 1101 is refused there with ClassGroupLimitE and takes group 2
    // instead.
    assertEquals(Seq(Ack, ClassGroupLimitE(), Ack), Seq(want(1100, g1), want(1101, g1), want(1101, g2)))
    // both groups are full: the first exchange waits until the second closes the cycle
    assertEquals(Seq(Ack, Ack), Seq(act(1100, T.WantExchange(r8d, key(direct, g1), key(direct, g2), 0)),
      act(1101, T.WantExchange(r8d, key(direct, g2), key(direct, g1), 0))))
    // an exchange to a free place takes it at once and frees its source
    assertEquals(Seq(Ack, ClassGroupLimitE(), Ack), Seq(act(1100, T.WantExchange(r8d, key(direct, g2), key(direct, g3), 0)), want(1102, g3), want(1102, g2)))
    // After the cycle, 1100 sits in group 2 and moves to the free group 3, so 1102 is refused
    // there and takes the freed group 2. The final placement is 1100 in group 3, 1101 in group 1
    // and 1102 in group 2.
    assertEquals(Map(UserId(1100) -> Map(direct -> g3), UserId(1101) -> Map(direct -> g1), UserId(1102) -> Map(direct -> g2)),
      await(database.loadRegisteredStudents(r8d)))
  }

  /**
   * Although the round lies in the past, the direct actions below are still answered with Ack;
   * group 1 has two places and group 2 has one.
   */
  @Test def directRunnerGivesBackRefusedPlacesAndAnswersEveryMessage(): Unit = {
    val (r8e, now, other) = (RegistrationId("R8E"), DateTime.now, CourseUnitId(1103))
    // the registration's only round has ended
    insert(
      table("DZ_REJESTRACJE_ZETONOWE", "opis kod czy_podpiecia_wymagane status jed_org_kod rodzaj", "R8E R8E 0 A F8 Z"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do id czy_dedykowane czy_gielda czy_tylko_uprawnieni nazwa rej_kod",
        s"${at(now.minusDays(2))} ${at(now.minusDays(1))} 1103 0 1 0 T R8E"),
      table("DZ_TYPY_ZETONOW", "opis kod czy_aktywny", "T8E T8E 1"),
      table("DZ_CENY_ZETONOW", "rej_kod tzet_kod", "R8E T8E"),
      table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "C8-X R8E A T8"),
      table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "CW C8-X 1103 T8"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id nr", "2 1103 1", "1 1103 2"),
      table("DZ_ZETONY_ZAJEC", "liczba zaj_cyk_id tzet_kod", "1 1103 T8E"),
      table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", "2 0 2 T8E 1100", "2 0 2 T8E 1101"))
    // Every wish targets group 1 of unit other.
    def want(user: Long) = act(user, T.WantRegister(r8e, key(other, g1), 0, None))
    // the database refuses the same group twice; the place stays free for another student
    assertEquals(Ack, want(1100))
    assertTrue(want(1100).isInstanceOf[java.sql.SQLException])
    // With the duplicate refused, 1100 and 1101 together fill both places of group 1.
    assertEquals(Ack, want(1101))
    // 1100 moves into group 2's single place, which frees a place in group 1.
    assertEquals(Ack, act(1100, T.WantExchange(r8e, key(other, g1), key(other, g2), 0)))

    // Asks the direct runners' shard region without going through act, and turns a failed answer
    // into a value so it can be compared.
    def region(message: Any) = Try(await(DirectTokenRegistrationRunner.getRegion()(system) ? message)).recover { case e => e }.get
    // An action wrapped for the region is answered like one sent through the student; here 1101
    // gives up group 1.
    assertEquals(Ack, region(TokenDirectRegistrationAction(r8e, UserId(1101), T.WantUnregister(r8e, key(other, g1)))))
    // Only 1100 remains registered, now in group 2.
    assertEquals(Map(UserId(1100) -> Map(other -> g2)), await(database.loadRegisteredStudents(r8e)))
    // a runner whose registration cannot be loaded answers with the failure
    assertTrue(region(MessageEnvelope(RegistrationId("R8-NONE"), GetRegistrationsData())).isInstanceOf[NoSuchElementException])
  }

  /**
   * Opening a channel for student 1102 under session S8 gives an SSE stream. State changes from
   * both runner kinds reach it, and logging out ends it with a Logout event.
   */
  @Test def channelGetsStatesThenTheLogout(): Unit = {
    val exam = ExamId(102)
    insert(
      table("DZ_EGZAMINY", "prz_kod czy_priorytety czy_pokazywac_prow id nazwa cdyd_kod", "C8-G 0 0 102 G T8"),
      table("DZ_ZALICZENIA_PRZEDMIOTOW", "prz_kod status_rej cdyd_kod os_id", "C8-G A T8 1102"))
    // PendingRegistration with epoch 0 is the state the channel sends first.
    await(dataStorage.setExamRegistrationState(exam, ExamRegistrationState(PendingRegistration, None, None, None, false, 0, 0)))
    // the stream the notification service answers with
    val channel = reply("channelManager", ChannelManager.Connected(student(1102), "S8")).asInstanceOf[Source[ServerSentEvent, Any]]
    // A pull-based queue lets the test read events one at a time and see the end of the stream as
    // None.
    val events = channel.runWith(Sink.queue[ServerSentEvent]())
    // Pulls events until one has the given type and data equal to the expected JSON, skipping all
    // others. Comparing parsed JSON ignores key order and spacing.
    def next(eventType: String, data: String) =
      Iterator.continually(await(events.pull()).get).find(e => e.eventType.contains(eventType) && e.data.parseJson == data.parseJson)

    // the current state on opening, then an exam runner's and a token runner's
    next("ExamRegistrationState", """{"examId":102,"state":"PendingRegistration","epoch":0}""")
    // An exam runner notification sent by id; its epoch 1 appears in the event.
    actor("manager/examRegistrationRunners") ! NotifyById(exam, NotificationMessages.ExamRegistrationState(exam, MicroRound, None, None, 1))
    next("ExamRegistrationState", """{"examId":102,"state":"MicroRound","epoch":1}""")
    // A token state published on the cluster topic registrationState reaches the channel too,
    // though no runner for R8C was set up.
    DistributedPubSub(system).mediator ! DistributedPubSubMediator.Publish("registrationState",
      NotificationMessages.TokenRegistrationState(RegistrationId("R8C"), FinishedRegistration, None, None, 3))
    next("TokenRegistrationState", """{"registrationId":"R8C","state":"FinishedRegistration","epoch":3}""")
    // Logging out the session ends the channel.
    assertEquals(Ack, reply("manager", LogoutRequest(UserSession("S8", UserId(1102)))))
    // Drains the queue until the stream completes, so rest holds every event after the last
    // matched one, and its final element is the logout.
    val rest = Iterator.continually(await(events.pull())).takeWhile(_.isDefined).flatten.toSeq
    assertEquals(Some("Logout"), rest.last.eventType)
  }
}
