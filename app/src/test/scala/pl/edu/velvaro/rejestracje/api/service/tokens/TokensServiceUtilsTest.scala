/*
 * Calls TokensServiceUtils directly over the test database and the Mongo test storage, with no
 * HTTP in between. Each test loads the common rows plus its own, and clear empties the storage
 * before every test so stored states and wishes do not carry over. One test checks how a
 * registration, its rounds, state, course and credits are assembled from rows, and how the stored
 * state gates epochs. The other two check a student's token counts, history and programmes, and
 * how database groups merge with stored wishes.
 */
package pl.edu.velvaro.rejestracje.api.service.tokens

import scala.concurrent.ExecutionContext.Implicits.global

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}

import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData.{Test => CourseTest, _}
import pl.edu.velvaro.rejestracje.core.ActorContextLookup
import pl.edu.velvaro.rejestracje.core.Common.{CourseEditionKey, CourseLink, LangDict}
import pl.edu.velvaro.rejestracje.core.database.TestDatabase._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.storage.{RegistrationStatesStorage => states, TokenRegistrationsStorage => stored}
import pl.edu.velvaro.rejestracje.core.storage.mongo.MongoDataStorageTest
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages.TokenRegistrationState

class TokensServiceUtilsTest {
  /**
   * Shared with the Mongo storage tests; utils reads from it together with the test database.
   */
  val storage = MongoDataStorageTest.storage
  val utils = new TokensServiceUtils(database, storage, new ActorContextLookup)

  @Before def clear(): Unit = await(storage.clearAll())

  /**
   * Short names for the registration, token type, course and term used both in rows and in
   * expectations.
   */
  val (r1, zet, mat, z24) = (RegistrationId("R1"), TokenTypeId("ZET"), CourseId("MAT"), TermId("2024Z"))
  val (u1, u2, cu20, cu21, g1, g2) = (UserId(1), UserId(2), CourseUnitId(20), CourseUnitId(21), ClassGroupNo(1), ClassGroupNo(2))
  val link = CourseLink(ProgrammeStudentId(5), Some(StageStudentId(6)))
  def at(days: Int) = DateTime.now.plusDays(days).withMillisOfSecond(0).toString("yyyy-MM-dd'T'HH:mm:ss")
  /**
   * Rows both loads need. They hold token type ZET, and MAT in R1 for 2024Z with test TST. MAT's
   * unit 20 has 30 hours and unit 21 none, and FIZ's unit 22 lies outside R1. Two faculties,
   * programme INF and stages S1 and S2 complete the set.
   */
  val common = Seq(
    table("DZ_TYPY_ZETONOW", "opis kod czy_aktywny", "Zetony ZET 1"),
    table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod tst_kod", "MAT R1 A 2024Z TST"),
    table("DZ_PRZEDMIOTY", "jed_org_kod kod jzk_kod nazwa nazwa_ang", "WMI MAT PL Analiza Analysis", "WMI FIZ - Fizyka -"),
    table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod liczba_godz id cdyd_kod", "CW MAT 30 20 2024Z", "WYK MAT - 21 2024Z", "CW FIZ - 22 2024Z"),
    table("DZ_JEDNOSTKI_ORGANIZACYJNE", "opis_ang opis kod", "Maths Matematyka WMI", "- Fizyka WF"),
    table("DZ_PROGRAMY", "opis kod", "Informatyka INF"),
    table("DZ_ETAPY", "opis kod", "Rok1 S1", "Rok2 S2"))

  /**
   * Round 2 ran from 10 to 5 days ago and round 1 runs from 5 to 10 days ahead, so now falls in
   * the break between them.
   */
  @Test def registrationAssemblesFromItsRows(): Unit = {
    // the ended round has the higher id: rounds are ordered by start, not id
    load(common ++ Seq(
      table("DZ_REJESTRACJE_ZETONOWE", "opis kod czy_podpiecia_wymagane krotki_opis status jed_org_kod rodzaj", "Opis R1 1 Krotki A WMI Z"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do id czy_dedykowane czy_gielda czy_tylko_uprawnieni nazwa rej_kod",
        s"${at(5)} ${at(10)} 1 0 0 0 Druga R1", s"${at(-10)} ${at(-5)} 2 0 0 0 Pierwsza R1"),
      table("DZ_ZETONY_TUR", "liczba tura_id tzet_kod", "6 1 ZET"),
      table("DZ_CENY_ZETONOW", "cena rej_kod tzet_kod", "2.5 R1 ZET"),
      table("DZ_CYKLE_DYDAKTYCZNE", "data_od data_do opis kod kolejnosc", "2023-10-01T00:00:00 2024-02-28T00:00:00 Z23 2023Z 6",
        "2024-10-01T00:00:00 2025-02-28T00:00:00 Z24 2024Z 7", "2025-10-01T00:00:00 2026-02-28T00:00:00 Z25 2025Z 8"),
      table("DZ_TESTY", "kod nazwa", "TST Test"),
      table("DZ_TYPY_ZAJEC", "opis kod", "Cwiczenia CW", "Wyklad WYK"),
      table("DZ_ZETONY_ZAJEC", "liczba zaj_cyk_id tzet_kod", "3 20 ZET"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id opis nr", "15 20 Rano 1", "- 20 - 2", "30 21 - 1"),
      table("DZ_PRG_ETP_GRUP", "gr_nr zaj_cyk_id jed_org_kod prg_kod plec etp_kod", "1 20 WMI INF K S1"),
      table("DZ_PROWADZACY_GRUP", "gr_nr zaj_cyk_id prac_id", "1 20 7"),
      table("DZ_PRACOWNICY", "id os_id", "7 100"),
      table("DZ_OSOBY", "imie id nazwisko plec tytul_przed", "Ewa 100 Nowak K 1"),
      table("DZ_TYTULY", "id nazwa", "1 dr"),
      table("DZ_TERMINY_GRUP", "gr_nr zaj_cyk_id czestotliwosc id sl_id trm_id", "1 20 CO_TYDZIEN 1 10 3"),
      table("DZ_SALE", "bud_kod id numer", "B1 10 101"),
      table("DZ_BUDYNKI", "kod nazwa", "B1 Glowny"),
      table("DZ_ADRESY", "bud_kod miasto", "B1 Torun"),
      table("DZ_TERMINY", "dzien_tygodnia godzina_poczatku godzina_konca id minuta_poczatku minuta_konca", "WTOREK 8 10 3 15 0"),
      // hidden groups and groups whose terms end before 2024Z hold no course
      table("DZ_GRUPY_PRZEDMIOTOW", "opis kod czy_wyswietlac", "Obowiazkowe OB 1", "Ukryte UK 0", "Stare ST 1"),
      table("DZ_ELEM_GRUP_PRZEDMIOTOW", "prz_kod grprz_kod cdyd_pocz cdyd_kon", "MAT OB 2023Z -", "MAT UK 2023Z -", "MAT ST 2023Z 2023Z"),
      table("DZ_PRZEDMIOTY_CYKLI", "prz_kod uwagi tpro_kod cdyd_kod", "MAT Uwagi EGZ 2024Z"),
      table("DZ_TYPY_PROTOKOLOW", "opis kod", "Egzamin EGZ"),
      table("DZ_JEZYKI", "kod nazwa_ang nazwa", "PL Polish polski"),
      table("DZ_PUNKTY_PRZEDMIOTOW", "prz_kod tpkt_kod prg_kod ilosc cdyd_pocz cdyd_kon",
        "MAT ECTS - 5 2023Z -", "MAT ECTS INF 6 2024Z 2024Z", "MAT ECTS INF 9 2025Z -")
    ): _*)
    // Unit 20's 3 ZET tokens, from its DZ_ZETONY_ZAJEC row.
    val tokens = Tokens(3, LangDict("Zetony"), zet)
    val wmi = Faculty(LangDict("Matematyka", "Maths"), FacultyId("WMI"))
    // Only building B1's city is set; its other address parts stay None.
    val room = Room(Building(Some(Address(Some("Torun"), None, None, None)), BuildingId("B1"), None, None, LangDict("Glowny")), RoomId(10), "101")
    // Group 1 of unit 20 gathers every joined row: limit 15, the WMI/INF/female/S1 dedication,
    // examiner 100 titled dr, and a weekly Tuesday meeting from 8:15 to 10:00 in room 101. Group
    // 2's '-' cells become None and empty sets. Unit 21 has neither hours nor tokens.
    val units = Set(
      CourseUnit(Set(
        ClassGroup(Some(15), Set(ClassGroupDedication(Some(wmi), Some(SimpleProgramme(LangDict("Informatyka"), ProgrammeId("INF"))),
          Some(UserSex.Female), Some(Stage(LangDict("Rok1"), StageId("S1"))))), LangDict("Rano"),
          Set(User("Ewa", UserId(100), "Nowak", None, Some("dr"))), g1, Set(ClassGroupWeeklyMeeting(
            Some(ClassGroupWeeklyMeetingFrequency.EveryWeek), Some(room), Some(WeeklyMeetingOption(WeeklyMeetingOptionDay.Tuesday, 8, 10, 15, 0))))),
        ClassGroup(None, Set(), LangDict(None), Set(), g2, Set())), ClassType(LangDict("Cwiczenia"), ClassTypeId("CW")), Some(30), cu20, Some(tokens)),
      CourseUnit(Set(ClassGroup(Some(30), Set(), LangDict(None), Set(), g1, Set())), ClassType(LangDict("Wyklad"), ClassTypeId("WYK")), None, cu21, None))
    val (term, test) = (Term(LangDict("Z24"), z24), Some(CourseTest(TestId("TST"), LangDict("Test"))))
    val ob = CoursesGroupId("OB")

    // Epoch 0, with nothing stored for R1 yet.
    val registration = await(utils.getTokenRegistration(r1, 0))
    // The row's status A reads as RegisterAndUnregister; only OB is listed as the course's group.
    assertEquals(Set(SimpleCourse(mat, units, Set(ob), FacultyId("WMI"), None, None, LangDict("Analiza", "Analysis"),
      CourseInRegistrationStatus.RegisterAndUnregister, term, test)), registration.courses)
    assertEquals(Set(CoursesGroup(LangDict("Obowiazkowe"), ob)), registration.coursesGroups)
    // ZET costs 2.5 in R1; its name and active flag come from the token type row.
    assertEquals(Set(TokenPrice(LangDict("Zetony"), true, Some(2.5), zet)), registration.tokenPrices)
    // Type Z is Direct.
    assertEquals((LangDict("Opis"), LangDict("Krotki"), RegistrationType.Direct), (registration.description, registration.shortDescription, registration.registrationType))
    val Seq(ended, next) = registration.rounds
    // Rounds come ended first, then next, although their ids run the other way; only round 1 has a
    // DZ_ZETONY_TUR row, with 6 ZET.
    assertEquals((RegistrationRoundId(2), RegistrationRoundId(1), Set(), Set(Tokens(6, LangDict("Zetony"), zet))), (ended.id, next.id, ended.tokens, next.tokens))
    // With no stored state, the registration is suspended from the end of round 2 to the start of
    // round 1, at epoch 0.
    assertEquals(TokenRegistrationState(r1, RegistrationState.SuspendedRegistration, Some(ended.dateTo), Some(next.dateFrom), 0), registration.currentState)
    // of two ended rounds, the state tells the end of the later one
    val earlier = ended.copy(dateFrom = ended.dateFrom.minusDays(10), dateTo = ended.dateTo.minusDays(10))
    assertEquals(registration.currentState, registration.copy(rounds = Seq(earlier, ended, next)).currentState)
    // The simple view resolves faculty WMI with both its names.
    assertEquals(wmi, await(utils.getSimpleTokenRegistration(r1)).faculty)

    // credits valid in 2024Z: the default and the programme's own
    val course = await(utils.getCourse(r1, mat, z24))
    // MAT's default credit of 5 has no programme and no end. INF's 6 is limited to 2024Z, and
    // INF's 9 starts in 2025Z, so it is left out. PL gets its Polish and English names.
    assertEquals((units, CourseCredits(Some(5.0), Map(ProgrammeId("INF") -> 6.0)), Some(Language(LanguageId("PL"), LangDict("polski", "Polish"))),
      ReportType(LangDict("Egzamin"), ReportTypeId("EGZ")), LangDict("Uwagi"), Set(ob)),
      (course.courseUnits, course.credits, course.language, course.reportType, course.notes, course.coursesGroups))

    // An unknown registration and a term in which MAT is not offered both fail with
    // NoSuchElementException.
    assertTrue(failure(utils.getTokenRegistration(RegistrationId("XX"), 0)).isInstanceOf[NoSuchElementException])
    assertTrue(failure(utils.getCourse(r1, mat, TermId("2025Z"))).isInstanceOf[NoSuchElementException])
    // the epoch and the capabilities follow the stored state
    val capabilities = states.TokenRegistrationCapabilities(RegistrationRoundId(1), Map(mat -> Map(z24 -> states.CourseInRegistrationCapabilities(true))))
    // A MicroRound state stored for R1, holding capabilities for MAT in 2024Z, which the next
    // checks treat as epoch 2.
    await(storage.setTokenRegistrationState(r1, states.TokenRegistrationState(RegistrationState.MicroRound, None, None, Some(capabilities), false, 2, 0)))
    // Asking for epoch 3, past the stored one, is an IllegalArgumentException; epoch 2 returns the
    // stored capabilities unchanged.
    assertTrue(failure(utils.getTokenRegistration(r1, 3)).isInstanceOf[IllegalArgumentException])
    assertEquals(capabilities, await(utils.getTokenRegistrationCapabilities(r1, 2)))
  }

  // user 1: group 21 bought 2 tokens (unpaid), group 22 lies outside R1; one archival registration
  def loadStudent(): Unit = load(common ++ Seq(
    table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", "10 0 10 ZET 1"),
    table("DZ_ARCHIWALNE_REJESTRACJE_ZETONOWE", "prz_kod prz_nazwa czy_zaplacone cdyd_kod tzet_kod zet_kupione kwota zet_wydane os_id",
      "FIZ Fizyka 1 2023Z ZET 2 10.0 5 1"),
    table("DZ_OSOBY_GRUP", "gr_nr zaj_cyk_id czy_zaplacone tzet_kod zet_kupione zet_kupione_cena zet_wydane os_id",
      "1 20 1 ZET - - 3 1", "1 21 0 ZET 2 5.0 1 1", "1 22 1 ZET - - 2 1", "2 20 1 ZET - - 4 2"),
    table("DZ_ZAL_PRZEDM_PRGOS", "prz_kod prgos_id etpos_id stan cdyd_kod os_id", "MAT 5 6 Z 2024Z 1"),
    table("DZ_PROGRAMY_OSOB", "id prg_kod status os_id", "5 INF STU 1"),
    table("DZ_JED_ORG_PROGRAMOW", "jed_org_kod prg_kod", "WMI INF", "WF INF"),
    table("DZ_ETAPY_OSOB", "id prgos_id etp_kod status_zaliczenia", "6 5 S1 X", "7 5 S2 A")
  ): _*)

  @Test def studentTokensCountArchivalSpentAndPurchased(): Unit = {
    loadStudent()
    // spent: 3 archival (5 less 2 bought) and the paid groups 20 and 22; purchased: archival and group 21
    assertEquals(Set(StudentTokens(LangDict("Zetony"), true, false, 10, 4, 8, zet)), await(utils.getStudentTokens(u1)))
    val history = await(utils.getStudentTokenRegistered(u1))
    // The archival FIZ row comes first: 3 spent and 2 purchased for 10.0, paid, with no course
    // unit.
    assertEquals(StudentTokenRegistered(Some(CourseId("FIZ")), Some(TermId("2023Z")), None, None, LangDict("Fizyka"), zet, 3,
      Some(StudentPurchasedTokens(2, Some(10.0), true)), None, None), history.head)
    // Then one entry per group row of user 1; unit 22 lies outside R1, so it has no registration
    // id.
    assertEquals(Set((cu20, Some(r1)), (cu21, Some(r1)), (CourseUnitId(22), None)), history.tail.map(h => (h.courseUnitId.get, h.registrationId)).toSet)

    val faculties = Set(Faculty(LangDict("Matematyka", "Maths"), FacultyId("WMI")), Faculty(LangDict("Fizyka"), FacultyId("WF")))
    // INF lists both faculties linked in DZ_JED_ORG_PROGRAMOW. Stage status X reads as InProgress
    // and A as PassedBySystem, while programme status STU reads as Student.
    assertEquals(Set(ProgrammeStudent(ProgrammeStudentId(5), Programme(LangDict("Informatyka"), faculties, ProgrammeId("INF")),
      Set(StageStudent(Stage(LangDict("Rok1"), StageId("S1")), StageStudentStatus.InProgress),
        StageStudent(Stage(LangDict("Rok2"), StageId("S2")), StageStudentStatus.PassedBySystem)), ProgrammeStudentStatus.Student)),
      await(utils.getProgrammeStudents(u1)))
  }

  @Test def studentRegistrationMergesDatabaseWithStoredWishes(): Unit = {
    loadStudent()
    val exchange = stored.StudentTokenRegistrationExchange(cu20, g1, cu20, g2)
    // Stored for user 1 in R1: a wish for unit 21 with group 2 before group 1, the unit 20
    // exchange from group 1 to 2, and unit 20 mapped to group 1.
    await(storage.setStudentTokenRegistration(u1, r1, stored.StudentTokenRegistration(1,
      Map(CourseEditionKey(mat, z24) -> stored.StudentTokenRegistrationCourseEdition(Some(link), Map(cu21 -> Seq(g2, g1)))),
      Seq(exchange), Map(cu20 -> g1))))
    // Registered groups come from the database, for MAT only since 22 is not in R1. Unit 20 group
    // 1 is paid with 3 spent; unit 21 group 1 is unpaid with 1 spent and 2 bought at 5.0. The
    // course link and the wishes come from the stored edition, and the exchange list comes back as
    // stored.
    assertEquals(StudentTokenRegistration(
      Set(StudentTokenCourseEditionRegistered(mat, z24, Set(link), Set(
        StudentTokenCourseUnitRegistered(cu20, g1, true, zet, 3, None, None),
        StudentTokenCourseUnitRegistered(cu21, g1, false, zet, 1, Some(StudentPurchasedTokens(2, Some(5.0), false)), None)))),
      Set(StudentTokenCourseEditionWantRegister(mat, z24, Some(link), Set(StudentTokenCourseUnitWantRegister(cu21, Seq(g2, g1))))),
      Seq(exchange)), await(utils.getStudentTokenRegistration(u1, r1)))
    // nothing stored: no wishes, the groups still registered
    assertEquals(StudentTokenRegistration(Set(StudentTokenCourseEditionRegistered(mat, z24, Set(), Set(
      StudentTokenCourseUnitRegistered(cu20, g2, false, zet, 4, None, None)))), Set(), Seq()), await(utils.getStudentTokenRegistration(u2, r1)))
  }
}
