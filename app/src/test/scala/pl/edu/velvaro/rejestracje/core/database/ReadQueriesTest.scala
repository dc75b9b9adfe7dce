/*
 * Checks the database's read queries against rows loaded just before each test. load empties only
 * the tables it is given, so each test lists every table its queries join. Expected values come
 * from tracing those rows through the joins: filters by status, term and session, NULL columns
 * read as None, and counts per group or slot.
 */
package pl.edu.velvaro.rejestracje.core.database

import org.joda.time.Duration
import org.junit.Assert._
import org.junit.Test

import pl.edu.velvaro.rejestracje.core.database.RowTypes.StudentTokens
import pl.edu.velvaro.rejestracje.core.database.TestDatabase._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.utils.Utils

class ReadQueriesTest {
  /**
   * The lazy TestDatabase.database, so the connection is made on first use and shared by every
   * test in the JVM.
   */
  val db = database

  @Test def examReads(): Unit = {
    load(
      table("DZ_BUDYNKI", "kod nazwa", "B1 Main"),
      table("DZ_SALE", "bud_kod id numer", "B1 10 101", "B1 11 102"),
      table("DZ_OSOBY", "imie id nazwisko plec", "Ewa 100 Egzaminatorka K", "Jan 1 Student M", "Ola 2 Studentka K"),
      table("DZ_PRACOWNICY", "id os_id", "7 100"),
      table("DZ_SESJE_EGZAMINACYJNE", "jed_org_kod kod nazwa stan model_rejestracji typ_egzaminu",
        "WMI S1 Winter A M E", "WMI S2 Old Z S K"),
      table("DZ_PRZEDMIOTY", "jed_org_kod kod nazwa", "WMI MAT Analysis"),
      table("DZ_CYKLE_DYDAKTYCZNE", "data_od data_do opis kod kolejnosc", "2024-10-01T00:00:00 2025-02-28T00:00:00 Winter 2024Z 7"),
      table("DZ_EGZAMINY", "prz_kod ses_egz_kod czy_priorytety czy_pokazywac_prow id nazwa term_prot_id term_prot_nr cdyd_kod mikrotura_dlugosc",
        "MAT S1 0 1 1 Exam 50 1 2024Z 60000", "MAT S2 0 0 2 Retake 50 1 2024Z -", "FIZ S1 0 0 3 Physics - - 2024Z -"),
      table("DZ_GRUPY_EGZAMINACYJNE", "limit_studentow data_do data_od egz_id nr sl_id liczba_slotow",
        "10 2025-01-20T12:00:00 2025-01-20T10:00:00 1 1 10 2", "5 2025-01-21T12:00:00 2025-01-21T10:00:00 1 2 11 1"),
      table("DZ_PROWADZACY_EGZAMINY", "egz_id grp_egz_nr prac_id", "1 1 7"),
      table("DZ_ZAPISY_NA_EGZAMINY", "prz_kod grp_egz_nr egz_id numer_slotu cdyd_kod os_id", "MAT 1 1 2 2024Z 1", "MAT 2 1 1 2024Z 2"),
      table("DZ_ZALICZENIA_PRZEDMIOTOW", "prz_kod status_rej cdyd_kod os_id", "MAT A 2024Z 1", "MAT X 2024Z 2", "MAT V 2024Z 3"),
      table("DZ_EGZAMINY_WARUNKI", "egz_id prot_id wart_oc_kolejnosc toc_kod", "1 60 - -", "1 61 4 5PKT"),
      table("DZ_OCENY", "toc_kod wart_oc_kolejnosc prot_id term_prot_nr os_id", "5PKT 3 60 1 1", "5PKT 3 61 1 1", "5PKT 5 61 1 3"),
      table("DZ_WARTOSCI_OCEN", "opis kolejnosc toc_kod czy_zal", "dst 3 5PKT 1", "bdb 5 5PKT 1")
    )
    // Exam 1's mikrotura_dlugosc of 60000 comes back as a Joda Duration of 60000 ms.
    val exam = await(db.loadExam(ExamId(1)))
    assertEquals((CourseId("MAT"), Some(new Duration(60000)), true, false),
      (exam.courseId, exam.microRoundLength, exam.hasVisibleExaminers, exam.limitToGroups))
    assertEquals("Analysis", await(db.loadCourse(ExamId(1))).namePL)
    // The order is the kolejnosc of exam 1's term row 2024Z, 7.
    assertEquals(7L, await(db.loadExamTerm(ExamId(1))).order)
    // Session S1's stan A is read as Aktywny.
    assertEquals(ExaminationSessionStatus.Aktywny, await(db.loadExaminationSession(ExaminationSessionId("S1"))).status)
    // A missing exam fails the future rather than returning an empty value.
    assertTrue(failure(db.loadExam(ExamId(99))).isInstanceOf[NoSuchElementException])

    val groups = await(db.loadExamGroupsWithRoomAndBuilding(ExamId(1)))
    // Each group is traced through its sl_id to a room and then the room's building: group 1's
    // sl_id 10 gives room 101, group 2's sl_id 11 gives room 102, both in B1 "Main".
    assertEquals(Map(ExamGroupNo(1) -> ("101", "Main"), ExamGroupNo(2) -> ("102", "Main")),
      groups.map { case (no, (room, building)) => no -> (room.number, building.namePL) })
    assertEquals(Set(ExamGroupNo(1), ExamGroupNo(2)), await(db.loadExamGroups(ExamId(1))).keySet)
    // Counts are per group and per slot: user 1 is in group 1 slot 2 and user 2 in group 2 slot 1,
    // so each slot that has an enrolment counts 1.
    assertEquals(Map(ExamGroupNo(1) -> Map(ExamSlotNo(2) -> 1), ExamGroupNo(2) -> Map(ExamSlotNo(1) -> 1)),
      await(db.loadAttendeesCount(ExamId(1))))
    // Only group 1 has a DZ_PROWADZACY_EGZAMINY row; its prac_id 7 leads to person 100, Ewa, and
    // group 2 is left out of the map instead of mapping to an empty list.
    assertEquals(Map(ExamGroupNo(1) -> Seq("Ewa")), await(db.loadExaminers(ExamId(1))).map { case (no, users) => no -> users.map(_.firstName) })
    assertEquals(2, await(db.loadExamEnrollments(ExamId(1))).size)
    // Exams 1 and 3 belong to S1, whose stan is A; exam 2 belongs to S2 with stan Z and is
    // excluded.
    assertEquals(Set(ExamId(1), ExamId(3)), await(db.loadExamsInActiveExaminationSessions()))
    // Exams 1 and 2 carry term_prot_id 50 and term_prot_nr 1; exam 3 has NULL in both and is
    // excluded.
    assertEquals(Set(ExamId(1), ExamId(2)), await(db.loadExamsForReportSession(ReportId(50), ReportSessionNo(1))))
    // withdrawn (V) students are not the exam's students
    assertEquals(Set(UserId(1), UserId(2)), await(db.loadStudentsForExam(ExamId(1))))

    // a student's exams: those of registered courses, with enrolment and examiner when there are
    val exams = await(db.loadExamsForStudent(UserId(1))).map { case (e, registration) =>
      // Each exam comes with an optional registration, a pair of the enrolment with its group and
      // an optional examiner whose second element is the person.
      e.id -> registration.map { case ((enrollment, group), examiner) =>
        (enrollment.examSlotNo, group.slotsCount, examiner.map(_._2.lastName))
      }
    }
    // User 1 has MAT with status A, so both MAT exams are listed but not exam 3, which is FIZ.
    // Exam 1 has an enrolment in slot 2 of group 1, whose liczba_slotow is 2 and examiner Ewa
    // Egzaminatorka. Exam 2 has no enrolment and gives None.
    assertEquals(Set(ExamId(1) -> Some((ExamSlotNo(2), 2, Some("Egzaminatorka"))), ExamId(2) -> None), exams)
    // User 2's enrolment is in group 2, which has no examiner, so the registration is present but
    // its examiner is None.
    assertEquals(Some(None), await(db.loadExamsForStudent(UserId(2))).find(_._1.id == ExamId(1)).get._2.map(_._2))

    // unmet admission conditions: a pass meets report 60, grade 3 is short of 4 in report 61
    def unmet(user: Long) = Utils.getUnmetAdmissionConditions(await(db.loadStudentGradesForExam(UserId(user), ExamId(1))))
    // Report 60 has no required grade and user 1's grade 3 there counts as passing (czy_zal 1);
    // report 61 requires order 4, and user 1 has only 3.
    assertEquals(Set(ReportId(61)), unmet(1))
    // User 2 has no grades at all, so both conditions are unmet.
    assertEquals(Set(ReportId(60), ReportId(61)), unmet(2))
    // User 3's grade 5 in report 61 meets the 4 required; there is no grade for report 60. Status
    // V does not stop the grades from loading.
    assertEquals(Set(ReportId(60)), unmet(3))
  }

  @Test def tokenRegistrationReads(): Unit = {
    load(
      table("DZ_REJESTRACJE_ZETONOWE", "kod czy_podpiecia_wymagane status jed_org_kod rodzaj", "R1 0 A WMI M", "R2 0 P WMI Z"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do id czy_dedykowane czy_gielda czy_tylko_uprawnieni mikrotura_dlugosc nazwa rej_kod",
        "2025-01-01T10:00:00 2025-01-02T10:00:00 5 0 0 0 600000 First R1"),
      table("DZ_ZETONY_TUR", "liczba tura_id tzet_kod", "6 5 ZET"),
      table("DZ_CENY_ZETONOW", "cena rej_kod tzet_kod", "2.5 R1 ZET", "- R1 WF"),
      table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "MAT R1 A 2024Z"),
      table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "CW MAT 20 2024Z", "WYK MAT 21 2024Z", "CW MAT 22 2023Z"),
      table("DZ_ZETONY_ZAJEC", "liczba zaj_cyk_id tzet_kod", "3 20 ZET", "1 21 ZET"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id nr", "15 20 1", "- 20 2", "30 21 1", "- 21 2", "5 22 1"),
      // the unpaid row (bought tokens) does not count as spent; group 22 lies outside R1
      table("DZ_OSOBY_GRUP", "gr_nr zaj_cyk_id czy_zaplacone tzet_kod zet_wydane os_id",
        "1 20 1 ZET 3 1", "1 21 0 ZET 1 1", "2 20 1 ZET 2 2", "1 22 1 ZET 4 1"),
      table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", "10 0 10 ZET 1", "5 1 5 WF 1"),
      table("DZ_ARCHIWALNE_REJESTRACJE_ZETONOWE", "czy_zaplacone tzet_kod zet_kupione zet_wydane os_id", "1 ZET 2 5 1", "1 ZET - 3 1")
    )
    val r1 = RegistrationId("R1")
    val (zet, wf) = (TokenTypeId("ZET"), TokenTypeId("WF"))
    val (u1, u2) = (UserId(1), UserId(2))
    val (cu20, cu21) = (CourseUnitId(20), CourseUnitId(21))
    val (g1, g2) = (ClassGroupNo(1), ClassGroupNo(2))
    // R1's status A reads as Active.
    assertEquals(RegistrationStatus.Active, await(db.loadRegistration(r1)).status)
    // rodzaj M maps to MicroRound and Z to Direct; R2's status P does not keep it out of the map.
    assertEquals(Map(r1 -> RegistrationType.MicroRound, RegistrationId("R2") -> RegistrationType.Direct), await(db.loadRegistrationMap))
    assertEquals(Set(Some(new Duration(600000))), await(db.loadRegistrationRounds(r1)).map(_.microRoundLength))
    // Round 5's single DZ_ZETONY_TUR row: 6 ZET.
    assertEquals(Map(zet -> 6), await(db.loadRegistrationRoundTokens(RegistrationRoundId(5))))
    // WF's NULL price reads as None, ZET's 2.5 as Some(2.5).
    assertEquals(Map(zet -> Some(2.5), wf -> None), await(db.loadTokenPrices(r1)))
    assertEquals(Set(CourseInRegistrationStatus.RegisterAndUnregister), await(db.loadCoursesInRegistration(r1)).map(_.status))
    // Unit 22 belongs to term 2023Z, not the registration's 2024Z, so only units 20 and 21 appear,
    // with their token types and costs.
    assertEquals(Map(cu20 -> (zet, 3), cu21 -> (zet, 1)), await(db.loadCourseUnitsTokens(r1)))
    assertEquals(Map(cu20 -> Set(g1, g2), cu21 -> Set(g1, g2)), await(db.loadClassGroups(r1)))
    // A NULL limit_miejsc reads as None, that is, no capacity is read for the group.
    assertEquals(Map(cu20 -> Map(g1 -> Some(15), g2 -> None), cu21 -> Map(g1 -> Some(30), g2 -> None)),
      await(db.loadClassGroupsCapacities(r1)))
    // The unpaid row still counts as a participant, so unit 21 group 1 has 1. Group 2 of unit 21
    // has no rows and still appears with 0.
    assertEquals(Map(cu20 -> Map(g1 -> 1, g2 -> 1), cu21 -> Map(g1 -> 1, g2 -> 0)), await(db.loadParticipantsCounts(r1)))
    // User 1 is registered in unit 21 too, although that participation is unpaid.
    assertEquals(Map(u1 -> Map(cu20 -> g1, cu21 -> g1), u2 -> Map(cu20 -> g2)), await(db.loadRegisteredStudents(r1)))
    // Only paid rows within R1 count as spent: user 1's unit 20 row (3). The unpaid unit 21 row
    // and the unit 22 row, which lies outside R1, do not count.
    assertEquals(Map(u1 -> Map(zet -> 3), u2 -> Map(zet -> 2)), await(db.loadSpentTokensInRegistration(r1)))

    // students' tokens: cancelled ones are still loaded, archival ones less purchased
    assertEquals(Set(StudentTokens(10, false, 10, zet, u1), StudentTokens(5, true, 5, wf, u1)),
      await(db.loadStudentsTokens(Set(u1, u2))))
    // Archival spent minus purchased, with NULL purchased as 0: (5 − 2) + (3 − 0) = 6 ZET for user
    // 1; user 2 has no archival rows and is absent.
    assertEquals(Map(u1 -> Map(zet -> 6)), await(db.loadArchivalTokens(Set(u1, u2))))
    // Paid rows in every registration count: user 1's 3 in unit 20 plus 4 in unit 22 make 7.
    // Archival tokens are not added, and user 3, with no rows, is left out of the map.
    assertEquals(Map(u1 -> Map(zet -> 7), u2 -> Map(zet -> 2)), await(db.loadSpentTokens(Set(u1, u2, UserId(3)))))
  }

  @Test def otherReads(): Unit = {
    load(
      table("API_TOKENY_REJESTRACJI", "token os_id", "abc 1"),
      table("DZ_JEDNOSTKI_ORGANIZACYJNE", "opis kod", "Mathematics WMI"),
      table("M_MIGRATIONS", "id start_time end_time", "1 2025-01-01T00:00:00 2025-01-01T01:00:00", "2 2025-01-02T00:00:00 -")
    )
    assertEquals(UserId(1), await(db.loadApiToken("abc")).userId)
    // A token with no row fails with NoSuchElementException.
    assertTrue(failure(db.loadApiToken("abd")).isInstanceOf[NoSuchElementException])
    assertEquals("Mathematics", await(db.loadFaculty(FacultyId("WMI"))).descriptionPL)
    // Migration 2 has no end_time, so it is the one migration counted as active.
    assertEquals(1, await(db.loadNumberOfActiveMigrations()))
  }
}
