package pl.edu.velvaro.rejestracje.api.service

import java.net.URLEncoder

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.Location
import org.joda.time.DateTime
import spray.json._

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.core.database.TestDatabase.table
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.ExamId

/**
 * The rows in the running program's database (users 2000..2004: 2000 an administrator,
 * 2001 and 2002 students of exams 200 and 201, 2001 enrolled in exam 200's group 1 slot 1, 2003
 * the examiner) with exam 200's runner started, and sign-in through the CAS stand-in.
 */
object ServiceFixture {
  def at(hours: Int): String = DateTime.now.plusHours(hours).toString("yyyy-MM-dd'T'HH:mm:ss")
  runnersMaster("examRegistrationRunners")
  if (Try(await(database.loadExam(ExamId(200)))).isFailure) await(database.insertToTables(Seq(
    table("DZ_JEDNOSTKI_ORGANIZACYJNE", "opis kod", "Wydzial W11"),
    table("DZ_CYKLE_DYDAKTYCZNE", "data_od data_do opis kod kolejnosc", s"${at(-999)} ${at(999)} Semestr T11 11"),
    table("DZ_TYPY_PROTOKOLOW", "opis kod", "Egzamin P11"),
    table("DZ_BUDYNKI", "kod nazwa", "B11 Gmach"),
    table("DZ_SALE", "bud_kod id numer", "B11 2000 111"),
    table("DZ_OSOBY", "imie id nazwisko plec", "Ada 2000 A K", "Jan 2001 B M", "Ola 2002 C K", "Ewa 2003 D K", "Jan 2004 E M"),
    table("DZ_PRACOWNICY", "id os_id", "2003 2003"),
    table("DZ_ADMINISTRATORZY", "id os_id superadmin inst_www_kod", "2000 2000 1 W11"),
    table("API_TOKENY_REJESTRACJI", "token os_id", "api-2001 2001"),
    table("DZ_PRZEDMIOTY", "jed_org_kod kod nazwa", "W11 C11-A Analiza"),
    table("DZ_PRZEDMIOTY_CYKLI", "prz_kod tpro_kod cdyd_kod", "C11-A P11 T11"),
    table("DZ_ZALICZENIA_PRZEDMIOTOW", "prz_kod status_rej cdyd_kod os_id", "C11-A A T11 2001", "C11-A A T11 2002"),
    table("DZ_SESJE_EGZAMINACYJNE", "opis jed_org_kod kod nazwa stan model_rejestracji typ_egzaminu", "Sesja W11 S11 Sesja11 A M E"),
    table("DZ_EGZAMINY", "prz_kod ses_egz_kod gielda_do czy_priorytety czy_pokazywac_prow id nazwa limit_preferencji " +
      "zarej_do zapisy_do zapisy_od cdyd_kod wyrej_do", Seq(200, 201).map(id => s"C11-A S11 ${at(24)} 1 1 $id E$id 3 " +
      s"${at(24)} ${at(24)} ${at(-1)} T11 ${at(24)}"): _*),
    table("DZ_GRUPY_EGZAMINACYJNE", "limit_studentow data_do data_od egz_id nr zarej_do sl_id liczba_slotow wyrej_do",
      Seq((200, 1), (200, 2), (201, 1)).map { case (id, nr) => s"4 ${at(170)} ${at(168)} $id $nr ${at(24)} 2000 2 ${at(24)}" }: _*),
    table("DZ_PROWADZACY_EGZAMINY", "egz_id grp_egz_nr prac_id", "200 1 2003"),
    table("DZ_ZAPISY_NA_EGZAMINY", "prz_kod grp_egz_nr egz_id numer_slotu cdyd_kod os_id", "C11-A 1 200 1 T11 2001")
  ).toMap))
  startRunner("examRegistrationRunners", ExamId(200))
  eventually(request(GET, "/exams/capabilities?exam_id=200&epoch=1"))(_._1 == StatusCodes.OK)

  def enc(s: String): String = URLEncoder.encode(s, "UTF-8")
  val callback = "http://localhost:3000/back?x=1"

  /** The answer to a request to the program (or to another host, by an absolute uri). */
  def response(uri: String, method: HttpMethod = GET): HttpResponse =
    await(Http()(system).singleRequest(HttpRequest(method, if (uri.startsWith("http")) uri else s"http://localhost:$httpPort$uri"))
      .flatMap(_.toStrict(10.seconds)))

  def location(uri: String): String = response(uri).header[Location].fold("")(_.uri.toString)

  /** The CAS stand-in's sign-in page, as the program's login sends the browser there. */
  def casLogin(params: String = ""): String = location(s"/auth/login?callback=${enc(callback)}$params")

  /** The program's login called back by CAS with a ticket for user. */
  def ticketUri(user: Long, params: String = ""): String = location(s"${casLogin(params)}&user=$user")

  def token(redirect: String): String = Uri(redirect).query().get("token").get

  def signIn(user: Long, params: String = ""): String =
    request(POST, s"/auth/session_from_token?token=${token(location(ticketUri(user, params)))}")._2

  def get(uri: String, session: String): (StatusCode, String) = request(GET, s"$uri&session_id=$session")

  /** Which registration of exam 200 the session's user has. */
  def registration(session: String): JsValue = get("/student/exam_registrations?exam_id=200", session)._2.parseJson

  /** The session's notification stream as it arrives; "<end>" once it ends. */
  def stream(session: String): StringBuffer = {
    val text = new StringBuffer
    val response = await(Http()(system).singleRequest(HttpRequest(uri = s"http://localhost:$httpPort/student/notifications?session_id=$session")))
    response.entity.dataBytes.runForeach(bytes => text.append(bytes.utf8String)).onComplete(_ => text.append("<end>"))
    text
  }
}
