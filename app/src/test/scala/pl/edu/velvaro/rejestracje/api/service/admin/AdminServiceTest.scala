/*
 * Drives the administrator routes of the running program with the shared fixture's sessions. It
 * checks who may call them, the configuration and cluster stats they report, and a restart that
 * picks up an exam inserted meanwhile. It also covers a reset with a configuration override and
 * moving the program's clock forward and back.
 */
package pl.edu.velvaro.rejestracje.api.service.admin

import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model.StatusCodes._
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test
import spray.json._

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.api.service.ServiceFixture._
import pl.edu.velvaro.rejestracje.core.database.TestDatabase.table

class AdminServiceTest {
  @Test def commandsForAdministratorsOnly(): Unit = {
    val admin = signIn(2000)
    // Appends session_id with & when the path already carries a query and with ? otherwise; the
    // session defaults to the administrator 2000.
    def command(method: akka.http.scaladsl.model.HttpMethod, path: String, session: String = admin) =
      request(method, s"/admin/$path${if (path.contains("?")) "&" else "?"}session_id=$session")
    // A signed-in student is refused with Forbidden, while a request with no session at all is
    // Unauthorized.
    assertEquals(Forbidden, command(GET, "config", signIn(2001))._1)
    assertEquals(Unauthorized, request(GET, "/admin/config")._1)

    val config = command(GET, "config")._2.parseJson.asJsObject
    assertEquals(JsNumber(httpPort), config.fields("registrations").asJsObject.fields("service").asJsObject.fields("port"))
    // A def, so every use fetches the stats anew. Each node's exams field is turned into its
    // Option string (None when absent) and all are joined, so the checks only look for an id in
    // that text.
    def exams = command(GET, "cluster_stats")._2.parseJson.asJsObject.fields("nodes").asJsObject.fields.values
      .map(_.asJsObject.fields.get("exams").toString).mkString
    assertTrue(exams, exams.contains("200"))
    // An exam written while the program runs gets its runner when the masters start anew.
    await(database.insertToTables(Map(table("DZ_EGZAMINY",
      "prz_kod ses_egz_kod czy_priorytety czy_pokazywac_prow id nazwa cdyd_kod", "C11-B S11 1 1 202 E202 T11"))))
    assertEquals((OK, "\"Ack\""), command(POST, "restart"))
    val restarted = eventually(exams)(_.contains("202"))
    assertTrue(restarted, restarted.contains("202"))
    assertEquals((OK, "\"Ack\""), command(POST, s"reset?config=${enc("registrations.service.timeout = 10s")}"))
    try {
      val now = new DateTime(DateTimeZone.UTC).plusSeconds(30)
      assertEquals((OK, "\"Ack\""), command(PUT, s"now?now=${enc(now.toString)}"))
      // DateTime.now in this process follows the moved clock while System.currentTimeMillis does
      // not, so their gap shows the shift. With a 30 s move, the 20 s bound leaves room for the
      // calls. The finally block restores real time even when the check fails.
      assertTrue("now moved for the whole program", eventually(DateTime.now.getMillis - System.currentTimeMillis)(_ > 20000) > 20000)
    } finally assertEquals(OK, command(DELETE, "now")._1)
    assertTrue("and back", eventually(DateTime.now.getMillis - System.currentTimeMillis)(_ < 1000) < 1000)
  }
}
