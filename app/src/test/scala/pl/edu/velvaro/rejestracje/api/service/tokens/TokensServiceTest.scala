/*
 * Exercises the token registration routes of the running program end to end, on rows inserted once
 * by program, with one API-token session per student kept in sessions. call and get add the
 * student's session_id and turn answers into status codes or decoded JSON. The tests cover the
 * public registration views, a student's tokens and history, preferences, a micro-round wish
 * granted by the lottery, direct register, exchange and unregister, and stats. Several checks poll
 * with eventually, because micro rounds open and close on their own clock.
 */
package pl.edu.velvaro.rejestracje.api.service.tokens

import scala.concurrent.duration._

import akka.http.scaladsl.model.HttpMethod
import akka.http.scaladsl.model.HttpMethods._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import spray.json._

import pl.edu.velvaro.rejestracje.TestProgram
import pl.edu.velvaro.rejestracje.api.service.tokens.JsonFormats._
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData._
import pl.edu.velvaro.rejestracje.core.Common.{CourseLink, LangDict}
import pl.edu.velvaro.rejestracje.core.database.TestDatabase.table
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.RegistrationType
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage.StudentPreferences
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.TokenRegistrationCapabilities

/**
 * The token routes of the running program. R12-MR: micro rounds of 4 s with breaks of 1 s, course
 * unit 3010 (groups 1 and 2 of two places, 2 tokens TT12); R12-DIR: direct, course unit 3020
 * (groups 1 and 2 of one place, 1 token). Students 3000..3005 (3002 and 3003 without tokens;
 * 3004 holds group 2 of 3010), each signed in with an API token.
 */
object TokensServiceTest {
  /**
   * Minutes from now in the database's date format; a round from a minute ago to 1440 minutes (a
   * day) ahead is open whenever the tests run.
   */
  def at(minutes: Int): String = DateTime.now.plusMinutes(minutes).toString("yyyy-MM-dd'T'HH:mm:ss")
  val users = Seq(3000, 3001, 3002, 3003, 3004, 3005)

  /**
   * A lazy Unit: the rows are inserted and the R12-MR runner started on first access only. Every
   * call forces it, so any test may run first.
   */
  lazy val program: Unit = {
    // The rodzaj column M gives the micro-round type and Z the direct one, as registrationData
    // reads back. Round 3001's 1000 and 4000 are the break and round lengths in milliseconds.
    TestProgram.await(TestProgram.database.insertToTables(Map(
      table("DZ_JEDNOSTKI_ORGANIZACYJNE", "opis kod", "Wydzial12 F12"),
      table("DZ_CYKLE_DYDAKTYCZNE", "data_od data_do opis kod kolejnosc", s"${at(-50000)} ${at(50000)} Semestr12 T12 12"),
      table("DZ_TYPY_PROTOKOLOW", "opis kod", "Egzamin12 E12"),
      table("DZ_TYPY_ZAJEC", "opis kod", "Lab12 L12"),
      table("DZ_PROGRAMY", "opis kod", "Program12 P12"),
      table("DZ_PROGRAMY_OSOB", "id prg_kod status os_id", "3000 P12 STU 3000", "3004 P12 STU 3004"),
      table("API_TOKENY_REJESTRACJI", "token os_id", users.map(u => s"t12-$u $u"): _*),
      table("DZ_TYPY_ZETONOW", "opis kod czy_aktywny", "Zeton12 TT12 1"),
      table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", Seq(3000, 3001, 3004, 3005).map(u => s"5 0 5 TT12 $u"): _*),
      table("DZ_REJESTRACJE_ZETONOWE", "opis kod czy_podpiecia_wymagane krotki_opis status jed_org_kod rodzaj",
        "Mikrotury R12-MR 0 MR A F12 M", "Bezposrednia R12-DIR 0 DIR A F12 Z"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do czy_priorytety id czy_dedykowane czy_gielda " +
        "czy_tylko_uprawnieni mikroprzerwa_dlugosc mikrotura_dlugosc nazwa liczba_wyb rej_kod",
        s"${at(-1)} ${at(1440)} 1 3001 0 0 0 1000 4000 Tura 3 R12-MR", s"${at(-1)} ${at(1440)} 0 3002 0 1 0 - - Tura - R12-DIR"),
      table("DZ_ZETONY_TUR", "liczba tura_id tzet_kod", "3 3001 TT12", "3 3002 TT12"),
      table("DZ_PRZEDMIOTY", "jed_org_kod kod nazwa", "F12 C12-MR Programowanie", "F12 C12-DIR Bazy"),
      table("DZ_PRZEDMIOTY_CYKLI", "prz_kod tpro_kod cdyd_kod", "C12-MR E12 T12", "C12-DIR E12 T12"),
      table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "C12-MR R12-MR A T12", "C12-DIR R12-DIR A T12"),
      table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "L12 C12-MR 3010 T12", "L12 C12-DIR 3020 T12"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id opis nr", "2 3010 G1 1", "2 3010 G2 2", "1 3020 G1 1", "1 3020 G2 2"),
      table("DZ_ZETONY_ZAJEC", "liczba zaj_cyk_id tzet_kod", "2 3010 TT12", "1 3020 TT12"),
      table("DZ_OSOBY_GRUP", "gr_nr zaj_cyk_id czy_zaplacone tzet_kod zet_wydane os_id", "2 3010 1 TT12 2 3004")
    )))
    // The runners master starts the runners of the registrations found at the program's start; one
    // added later is started the way the master does it.
    TestProgram.startRunner("tokenRegistrationRunners", RegistrationId("R12-MR"))
  }

  /**
   * Forces program first, then retries each student's API token until the answer is 200 and keeps
   * its body as that student's session id.
   */
  lazy val sessions: Map[Int, String] = {
    program
    users.map(u => u -> TestProgram.eventually(TestProgram.request(POST, s"/auth/session_from_api_token?token=t12-$u"))(_._1.intValue == 200)._2).toMap
  }
}

class TokensServiceTest {
  import TokensServiceTest._

  val tt = TokenTypeId("TT12")

  /** Status and body; as the given student (0: none). */
  def call(method: HttpMethod, uri: String, user: Int = 0): (Int, String) = {
    program
    // user 0 sends no session; otherwise session_id is appended with & or ?, depending on whether
    // the uri already has a query.
    val (status, body) = TestProgram.request(method,
      if (user == 0) uri else uri + (if (uri.contains("?")) "&" else "?") + "session_id=" + sessions(user))
    (status.intValue, body)
  }

  def get[T: JsonReader](uri: String, user: Int = 0): T = {
    val (status, body) = call(GET, uri, user)
    // A failing status shows the body as the assertion message.
    assertEquals(body, 200, status)
    body.parseJson.convertTo[T]
  }

  def registration(registrationId: String, user: Int): StudentTokenRegistration =
    get[StudentTokenRegistration](s"/student/token_registrations?registration_id=$registrationId", user)

  /** The class groups held: course unit, group and the tokens spent on it. */
  def held(registration: StudentTokenRegistration): Set[(Long, Long, Int)] =
    // Each triple is course unit id, group number and tokens spent on it, e.g. (3010, 2, 2) for
    // student 3004.
    registration.registered.flatMap(_.courseUnits.map(u => (u.courseUnitId.value, u.classGroupNo.value, u.spentTokens)))

  /**
   * The spent count of TT12 among the student's tokens; the .get fails the test when TT12 is
   * absent.
   */
  def spent(user: Int): Int = get[Set[StudentTokens]]("/student/tokens", user).find(_.tokenTypeId == tt).get.spent

  @Test def registrationData(): Unit = {
    val data = get[TokenRegistration]("/token_registrations?registration_id=R12-MR&epoch=0")
    val unit = data.courses.head.courseUnits.head
    // MicroRound from type M, groups 1 and 2 of unit 3010, and the unit's 2 TT12 tokens.
    assertEquals((RegistrationType.MicroRound, CourseId("C12-MR"), CourseUnitId(3010), Set(1L, 2L), Some(Tokens(2, LangDict("Zeton12"), tt))),
      (data.registrationType, data.courses.head.courseId, unit.id, unit.classGroups.map(_.number.value), unit.tokens))
    // R12-MR has round 3001 only; round 3002 belongs to R12-DIR.
    assertEquals(Seq(RegistrationRoundId(3001)), data.rounds.map(_.id))
    val simple = get[SimpleTokenRegistration]("/token_registrations/simple?registration_id=R12-DIR")
    assertEquals((FacultyId("F12"), RegistrationType.Direct), (simple.faculty.id, simple.registrationType))
    val course = get[Course]("/token_registrations/course?registration_id=R12-MR&course_id=C12-MR&term_id=T12")
    assertEquals((ReportTypeId("E12"), Set(CourseUnitId(3010))), (course.reportType.id, course.courseUnits.map(_.id)))
    // capabilities exist during micro rounds only
    val capabilities = TestProgram.eventually(
      get[TokenRegistrationCapabilities]("/token_registrations/capabilities?registration_id=R12-MR&epoch=0"))(_ => true)
    // Round 3001 is current and C12-MR in term T12 is open for registering.
    assertEquals((RegistrationRoundId(3001), Some(true)),
      (capabilities.registrationRoundId, capabilities.courses.get(CourseId("C12-MR")).flatMap(_.get(TermId("T12"))).map(_.isAvailable)))
    // an epoch not reached yet, a course not in the registration, a registration that does not exist
    assertEquals(400, call(GET, "/token_registrations?registration_id=R12-MR&epoch=1000000")._1)
    assertEquals(404, call(GET, "/token_registrations/course?registration_id=R12-MR&course_id=C12-DIR&term_id=T12")._1)
    assertEquals(404, call(GET, "/token_registrations/simple?registration_id=R12-XX")._1)
  }

  @Test def studentTokensAndRegistration(): Unit = {
    // 3004 has 5 TT12 tokens, none purchased and 2 spent, the zet_wydane 2 of its group 2 row in
    // unit 3010.
    assertEquals(Set(StudentTokens(LangDict("Zeton12"), true, false, 5, 0, 2, tt)), get[Set[StudentTokens]]("/student/tokens", 3004))
    assertEquals(Set((3010L, 2L, 2)), held(registration("R12-MR", 3004)))
    // 3004 holds nothing in the direct registration.
    assertEquals(Set(), held(registration("R12-DIR", 3004)))
    val history = get[Seq[StudentTokenRegistered]]("/student/token_history", 3004)
    // One history entry, for the held group, tied to R12-MR.
    assertEquals(Seq((Some(CourseUnitId(3010)), Some(RegistrationId("R12-MR")))), history.map(h => (h.courseUnitId, h.registrationId)))
    // P12 comes from 3004's row in DZ_PROGRAMY_OSOB.
    assertEquals(Set(ProgrammeId("P12")), get[Set[ProgrammeStudent]]("/student/programmes", 3004).map(_.programme.id))
    // Without a session the student routes answer 401.
    assertEquals(401, call(GET, "/student/tokens")._1)
  }

  @Test def freeTokensPreferenceSetAndRead(): Unit = {
    val preference = "/student/preferences/only_free_tokens?registration_id=R12-MR"
    // 3003 has no tokens yet may still set the preference; PUT adds R12-MR to the set and DELETE
    // removes it.
    assertEquals(200, call(PUT, preference, 3003)._1)
    assertEquals(StudentPreferences(Set(RegistrationId("R12-MR"))), get[StudentPreferences]("/student/preferences", 3003))
    assertEquals(200, call(DELETE, preference, 3003)._1)
    assertEquals(StudentPreferences(Set()), get[StudentPreferences]("/student/preferences", 3003))
  }

  @Test def microRoundRegisterStoredThenGrantedWithTokens(): Unit = {
    // The first register call is retried until 200, since a call landing in the 1 s break of each
    // 5 s cycle is refused.
    val register = "/student/token_registrations/register?registration_id=R12-MR&course_unit_id=3010&class_group_no=1"
    // refused between micro rounds; accepted within one
    TestProgram.eventually(call(PUT, s"$register&priority=0&programme_student_id=3000", 3000))(_._1 == 200)
    // 3000's programme row has id 3000; the link carries no stage.
    val link = CourseLink(ProgrammeStudentId(3000), None)
    val wish = StudentTokenCourseEditionWantRegister(CourseId("C12-MR"), TermId("T12"), Some(link),
      Set(StudentTokenCourseUnitWantRegister(CourseUnitId(3010), Seq(ClassGroupNo(1)))))
    val stored = registration("R12-MR", 3000)
    // (unless the micro round has just ended and its lottery already granted the wish)
    assertTrue(stored.toString, stored.wantRegister == Set(wish) || stored.registered.nonEmpty)
    // the lottery at the end of the micro round grants it and spends the unit's tokens; the
    // migration of the micro break then drops the granted wish
    val granted = TestProgram.eventually(registration("R12-MR", 3000))(r => r.registered.nonEmpty && r.wantRegister.isEmpty)
    // Group 1 of 3010 is granted with the unit's 2 tokens spent, and the link sent with the wish
    // stays on the course.
    assertEquals((Set((3010L, 1L, 2)), Set(link), Set()), (held(granted), granted.registered.head.courseLinks, granted.wantRegister))
    // Of 3000's 5 tokens, the 2 taken by the lottery now show as spent.
    assertEquals(2, spent(3000))
  }

  @Test def directRegisterExchangeUnregister(): Unit = {
    // Builds a call on unit 3020 of R12-DIR for the given group at priority 0.
    def action(name: String, group: Int) =
      s"/student/token_registrations/$name?registration_id=R12-DIR&course_unit_id=3020&class_group_no=$group&priority=0"
    // Direct registration takes effect at once, with no lottery: 3001 holds group 1 and 1 token,
    // the unit's price, is spent.
    assertEquals(200, call(PUT, action("register", 1), 3001)._1)
    assertEquals((Set((3020L, 1L, 1)), 1), (held(registration("R12-DIR", 3001)), spent(3001)))
    // group 1 has one place only
    assertEquals(400, call(PUT, action("register", 1), 3005)._1)
    assertEquals("no such group", 404, call(PUT, action("exchange", 1) + "&target_course_unit_id=3020&target_class_group_no=9", 3001)._1)
    // Moving to group 2 carries the 1 spent token over to the new group.
    assertEquals(200, call(PUT, action("exchange", 1) + "&target_course_unit_id=3020&target_class_group_no=2", 3001)._1)
    assertEquals(Set((3020L, 2L, 1)), held(registration("R12-DIR", 3001)))
    // Unregistering gives the token back: nothing held and 0 spent.
    assertEquals(200, call(PUT, action("unregister", 2), 3001)._1)
    assertEquals((Set(), 0), (held(registration("R12-DIR", 3001)), spent(3001)))
  }

  /**
   * The register call is retried until 200, as R12-MR accepts it only within a micro round.
   */
  @Test def statsCountStoredWishes(): Unit = {
    // student 3002 has no tokens: the wish stays stored
    TestProgram.eventually(call(PUT,
      "/student/token_registrations/register?registration_id=R12-MR&course_unit_id=3010&class_group_no=2&priority=0", 3002))(_._1 == 200)
    // Polls until group 2 of 3010 appears in the stats, then expects exactly 3002's one wish
    // there.
    val stats = TestProgram.eventually(get[TokenRegistrationStats]("/token_registrations/stats?registration_id=R12-MR"))(
      _.courseUnits.get(CourseUnitId(3010)).exists(_.classGroups.contains(ClassGroupNo(2))))
    assertEquals(1, stats.courseUnits(CourseUnitId(3010)).classGroups(ClassGroupNo(2)).wantRegisterCount)
    assertEquals("direct registrations keep no stats", 404, call(GET, "/token_registrations/stats?registration_id=R12-DIR")._1)
  }
}
