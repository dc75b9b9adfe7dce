/*
 * Checks the write queries for class-group registration, exchange, unregistration and exam
 * enrolment, together with the rows they leave in the change log. The @Before method reloads the
 * same rows before each test and empties the participation, course, exam-enrolment and change-log
 * tables, so each test starts from no registrations and an empty log. A test then reads the tables
 * back directly through the Slick profile and compares the results. For example, a refused call
 * leaves the participation rows, the course rows and the change-log count as they were.
 */
package pl.edu.velvaro.rejestracje.core.database

import org.junit.Assert._
import org.junit.{Before, Test}

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.TestDatabase._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.CourseStudentRegistrationStatus._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

class WriteQueriesTest {
  val db = database
  import db.profile.api._

  val u1 = UserId(1)
  val (zet, wf) = (TokenTypeId("ZET"), TokenTypeId("WF"))
  val (mat20, mat21, fiz30) = (CourseUnitId(20), CourseUnitId(21), CourseUnitId(30))
  val (g1, g2) = (ClassGroupNo(1), ClassGroupNo(2))

  // user 1 may spend 5 ZET, 1 of them archival; the registration sells ZET at 2.5, not WF
  @Before def rows(): Unit = load(
    table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "MAT R1 A 2024Z", "FIZ R1 A 2024Z"),
    table("DZ_CENY_ZETONOW", "cena rej_kod tzet_kod", "2.5 R1 ZET", "- R1 WF"),
    table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "CW MAT 20 2024Z", "WYK MAT 21 2024Z", "CW FIZ 30 2024Z"),
    table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", "5 0 5 ZET 1", "2 0 2 WF 1"),
    table("DZ_ARCHIWALNE_REJESTRACJE_ZETONOWE", "czy_zaplacone tzet_kod zet_wydane os_id", "1 ZET 1 1"),
    table("DZ_EGZAMINY", "prz_kod czy_priorytety czy_pokazywac_prow id nazwa cdyd_kod", "MAT 0 0 1 Exam 2024Z"),
    table("DZ_OSOBY_GRUP", ""), table("DZ_ZALICZENIA_PRZEDMIOTOW", ""), table("DZ_ZAL_PRZEDM_PRGOS", ""),
    table("DZ_ZAPISY_NA_EGZAMINY", ""), table("M_CHANGE_LOG", ""), table("M_CHANGE_LOG_VALUES", "")
  )

  /**
   * Always user 1 into group 1, with programme student 9 and stage student 4; those two ids are
   * what courseLinks returns later.
   */
  def register(courseUnitId: CourseUnitId, tokenTypeId: TokenTypeId, cost: Int, onlyFreeTokens: Boolean) =
    db.registerStudentToClassGroup(u1, courseUnitId, g1, tokenTypeId, cost, onlyFreeTokens, Some(ProgrammeStudentId(9)), Some(StageStudentId(4)))

  /** (course unit, group, paid, spent, purchased, price) of user 1's participations */
  def participations = await(db.db.run(db.classGroupParticipants.sortBy(_.courseUnitId).result)).map(p =>
    (p.courseUnitId.value, p.classGroupNo.value, p.isPaid, p.tokensSpent, p.tokensPurchased, p.tokensPurchasedPrice))

  /**
   * None when the course has no row, so an absent registration is told apart from a withdrawn one.
   */
  def courseStatus(course: String) =
    await(db.db.run(db.coursesStudents.filter(_.courseId === CourseId(course)).result.headOption)).map(_.registrationStatus)

  def courseLinks(course: String) =
    await(db.db.run(db.coursesProgrammesStudents.filter(_.courseId === CourseId(course)).result))
      .map(link => (link.programmeStudentId.value, link.stageStudentId.map(_.value)))

  /**
   * Each log row is shown as its modification type and table name, for example "I DZ_OSOBY_GRUP",
   * in id order.
   */
  def changes = await(db.db.run(db.changeLog.sortBy(_.id).result)).map { case (tableName, _, modType) => s"$modType $tableName" }

  @Test def registrationPaysWithFreeTokensOrBuysTheDifference(): Unit = {
    // User 1 starts with 5 − 1 archival = 4 free ZET, so a cost of 3 is paid in full and leaves 1.
    assertEquals(Ack, await(register(mat20, zet, 3, onlyFreeTokens = false)))
    // Paid, 3 spent, nothing bought, so purchased and price stay NULL.
    assertEquals(Seq((20, 1, Some(true), Some(3), None, None)), participations)
    assertEquals(Some(RegisteredInOtherWay), courseStatus("MAT"))
    assertEquals(Seq((9, Some(4))), courseLinks("MAT"))
    // One registration writes three logged inserts in this order: participation, course and
    // programme link.
    assertEquals(Seq("I DZ_OSOBY_GRUP", "I DZ_ZALICZENIA_PRZEDMIOTOW", "I DZ_ZAL_PRZEDM_PRGOS"), changes)
    val values = await(db.db.run(db.changeLogValues.map(v => (v.fieldName, v.value)).result)).toSet
    // The logged values keep NULL as None rather than as an empty string.
    assertTrue(values.contains(("zet_wydane", Some("3"))) && values.contains(("zet_kupione", None)))

    // 1 token left for a cost of 3: refused with free tokens only or a token type not for sale
    assertTrue(failure(register(fiz30, zet, 3, onlyFreeTokens = true)).isInstanceOf[IllegalStateException])
    // WF has NULL as its price, so its tokens cannot be bought.
    assertTrue(failure(register(fiz30, wf, 3, onlyFreeTokens = false)).isInstanceOf[IllegalStateException])
    // Both refusals leave no participation, no FIZ course row and no new log rows.
    assertEquals((1, None, 3), (participations.size, courseStatus("FIZ"), changes.size))
    // otherwise the 2 missing tokens are bought, and the participation waits for payment
    assertEquals(Ack, await(register(fiz30, zet, 3, onlyFreeTokens = false)))
    // 1 free token is spent and the 2 missing are bought at 2.5 each, 2 × 2.5 = 5.0, and the row
    // stays unpaid.
    assertEquals((30, 1, Some(false), Some(1), Some(2), Some(5.0)), participations(1))
    // the same class group twice is refused
    assertTrue(failure(register(mat20, zet, 1, onlyFreeTokens = false)) != null)
  }

  @Test def exchangesAndUnregistrationsMoveTheCourseLinks(): Unit = {
    await(register(mat20, zet, 3, onlyFreeTokens = false))
    // within a course unit only the group changes
    assertEquals(Ack, await(db.exchangeStudentBetweenClassGroups(u1, mat20, g1, mat20, g2, zet, 3, false, false)))
    // The tokens and the payment state carry over unchanged to group 2.
    assertEquals(Seq((20, 2, Some(true), Some(3), None, None)), participations)
    assertEquals("U DZ_OSOBY_GRUP", changes.last)
    // The student has already left group 1, so exchanging out of it again fails.
    assertTrue(failure(db.exchangeStudentBetweenClassGroups(u1, mat20, g1, mat20, g2, zet, 3, false, false)) != null)

    // across course units the source tokens pay for the target, the links follow the student
    assertEquals(Ack, await(db.exchangeStudentBetweenClassGroups(u1, mat20, g2, fiz30, g1, zet, 4, true, false)))
    // The cost of 4 is covered by the 3 tokens from unit 20 plus the last free one (4 − 3), so
    // nothing is bought and the row is paid.
    assertEquals(Seq((30, 1, Some(true), Some(4), None, None)), participations)
    assertEquals((Some(WithdrawnAcceptedApplication), Seq()), (courseStatus("MAT"), courseLinks("MAT")))
    assertEquals((Some(RegisteredInOtherWay), Seq((9, Some(4)))), (courseStatus("FIZ"), courseLinks("FIZ")))
    // a failing target leaves the source participation in place
    assertTrue(failure(db.exchangeStudentBetweenClassGroups(u1, fiz30, g1, mat21, g1, zet, 5, true, false)).isInstanceOf[IllegalStateException])
    // The exchange from FIZ to unit 21 fails with a cost of 5 and leaves the FIZ participation
    // unchanged.
    assertEquals(Seq(30L), participations.map(_._1.toLong))

    // unregistering may keep the course links, or drop them with the last class group of the course
    val logged = changes.size
    assertEquals(Ack, await(db.unregisterStudentFromClassGroup(u1, fiz30, g1, true)))
    // With true the FIZ course row and its programme link both stay.
    assertEquals((Seq(), Some(RegisteredInOtherWay), 1), (participations, courseStatus("FIZ"), courseLinks("FIZ").size))
    // Only the participation delete is logged; the course rows are not touched.
    assertEquals(Seq("D DZ_OSOBY_GRUP"), changes.drop(logged))
    await(register(fiz30, zet, 1, onlyFreeTokens = false))
    await(register(mat21, zet, 1, onlyFreeTokens = false))
    // FIZ unit 30 was FIZ's only group for the student, so unregistering with false withdraws the
    // course and removes its links.
    assertEquals(Ack, await(db.unregisterStudentFromClassGroup(u1, fiz30, g1, false)))
    assertEquals((Some(WithdrawnAcceptedApplication), Seq()), (courseStatus("FIZ"), courseLinks("FIZ")))
    // MAT still has unit 21, so its status is untouched.
    assertEquals(Some(RegisteredInOtherWay), courseStatus("MAT"))
    // The participation is already gone, which fails with NoSuchElementException rather than
    // acknowledging.
    assertTrue(failure(db.unregisterStudentFromClassGroup(u1, fiz30, g1, false)).isInstanceOf[NoSuchElementException])
  }

  @Test def examEnrolments(): Unit = {
    val (exam, s1, s2) = (ExamId(1), ExamSlotNo(1), ExamSlotNo(2))
    // Course and term come from the exam's row (MAT, 2024Z), not from the arguments.
    def enrolments = await(db.loadExamEnrollments(exam)).map(e => (e.courseId.value, e.termId.value, e.examGroupNo.value, e.examSlotNo.value))
    assertEquals(Ack, await(db.registerStudentToExam(u1, exam, ExamGroupNo(1), s1)))
    assertEquals(Set(("MAT", "2024Z", 1, 1)), enrolments)
    // A second enrolment in the same exam is refused even in another group.
    assertTrue(failure(db.registerStudentToExam(u1, exam, ExamGroupNo(2), s1)) != null)
    assertEquals(Ack, await(db.exchangeStudentExamSlot(u1, exam, ExamGroupNo(1), s1, ExamGroupNo(2), s2)))
    assertEquals(Set(("MAT", "2024Z", 2, 2)), enrolments)
    // After the exchange the student is no longer in group 1 slot 1, so both calls from there
    // fail.
    assertTrue(failure(db.exchangeStudentExamSlot(u1, exam, ExamGroupNo(1), s1, ExamGroupNo(2), s1)) != null)
    assertTrue(failure(db.unregisterStudentFromExam(u1, exam, ExamGroupNo(1), s1)) != null)
    assertEquals(Ack, await(db.unregisterStudentFromExam(u1, exam, ExamGroupNo(2), s2)))
    assertEquals(Set(), enrolments)
    // Exactly one insert, one update and one delete: none of the refused calls wrote to the log.
    assertEquals(Seq("I", "U", "D").map(_ + " DZ_ZAPISY_NA_EGZAMINY"), changes)
  }
}
