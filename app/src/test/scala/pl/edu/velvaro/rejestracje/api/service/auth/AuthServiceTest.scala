/*
 * Walks the sign-in paths of the running program. The login redirects to CAS, and the ticket
 * callback answers with a redirect carrying a one-time token plus a session cookie. The token, or
 * an API token, is then exchanged for a session id. Impersonation, the callback host check and a
 * CAS logout that ends a user's sessions and notification streams are also covered. The checks
 * read user 2001's registration in exam 200 as proof that a session belongs to that user.
 */
package pl.edu.velvaro.rejestracje.api.service.auth

import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model.headers.{`Set-Cookie`, Cookie}
import org.junit.Assert._
import org.junit.Test
import spray.json._

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.api.service.ServiceFixture._

class AuthServiceTest {
  /**
   * User 2001's enrolment as the fixture stores it: group 1, slot 1, with no wish to leave.
   */
  val registered = """{"examGroupNo":1,"examSlotNo":1,"isWantUnregister":false}""".parseJson

  def registrationOf(session: String): Option[JsValue] = registration(session).asJsObject.fields.get("registered")

  @Test def loginGoesThroughCasToASessionAndTheCallback(): Unit = {
    val cas = casLogin()
    assertTrue(cas, cas.startsWith(system.settings.config.getString("registrations.cas.url") + "/login?service="))
    val ticket = ticketUri(2001)
    assertTrue(ticket, ticket.contains("validate=true") && ticket.contains("ticket=ST-"))
    val answer = response(ticket)
    assertEquals(Found, answer.status)
    // Replaying the same ticket fails, so one ticket gives one sign-in only.
    assertEquals("a used ticket", BadRequest, response(ticket).status)
    val redirect = answer.header[akka.http.scaladsl.model.headers.Location].get.uri
    // The token is put before the callback's own x=1, and the callback's host and path are kept as
    // given.
    assertEquals("token first, then the callback's own query", Seq("token", "x"), redirect.query().map(_._1))
    assertEquals("http://localhost:3000/back", redirect.withQuery(akka.http.scaladsl.model.Uri.Query.Empty).toString)
    val session = request(POST, s"/auth/session_from_token?token=${token(redirect.toString)}")._2
    assertEquals(Some(registered), registrationOf(session))
    // The cookie set by the same callback answer authorises the request on its own, with no
    // session_id parameter.
    val cookie = answer.header[`Set-Cookie`].get.cookie
    assertEquals(Some(registered), request(GET, "/student/exam_registrations?exam_id=200", Cookie(cookie.name, cookie.value))._2
      .parseJson.asJsObject.fields.get("registered"))
    // An unknown token and an unknown session id are told apart: NotFound for the first,
    // Unauthorized for the second.
    assertEquals(NotFound, request(POST, "/auth/session_from_token?token=unknown")._1)
    assertEquals(Unauthorized, get("/student/exams?", "unknown")._1)
  }

  @Test def impersonationOnlyForThoseTheUsersApiAllows(): Unit = {
    // user 1 may act as others (users-api.txt), 2002 may not
    assertEquals(Some(registered), registrationOf(signIn(1, "&as_user_id=2001")))
    // 2002 asking to act as 2001 is refused at the callback itself, while a plain user_id
    // parameter is no impersonation request and yields an empty token.
    assertEquals(Forbidden, response(ticketUri(2002, "&as_user_id=2001")).status)
    assertEquals("", token(location(ticketUri(2002, "&user_id=2001"))))
  }

  @Test def foreignCallbackIsForbidden(): Unit = {
    // A callback on another port is refused outright, with no redirect anywhere.
    val answer = response(s"/auth/login?callback=${enc("http://localhost:3001/")}")
    assertEquals(Forbidden, answer.status)
    assertEquals(None, answer.header[akka.http.scaladsl.model.headers.Location])
  }

  @Test def sessionFromApiToken(): Unit = {
    val (status, session) = request(POST, "/auth/session_from_api_token?token=api-2001")
    assertEquals(OK, status)
    assertEquals(Some(registered), registrationOf(session))
    assertEquals(NotFound, request(POST, "/auth/session_from_api_token?token=unknown")._1)
  }

  @Test def casLogoutRequestClosesTheSessionAndItsStreams(): Unit = {
    val session = signIn(2004)
    val other = signIn(2001)
    val events = stream(session)
    // Waiting for the retry: field first makes sure the stream is open before the logout is sent.
    eventually(events.toString)(_.contains("retry:"))
    val cas = system.settings.config.getString("registrations.cas.url")
    assertEquals(OK, response(s"$cas/logout?user=2004").status)
    val text = eventually(events.toString)(_.endsWith("<end>"))
    // The stream gets a Logout event and then closes, which the fixture marks with <end>; the
    // other user's session keeps working.
    assertTrue(text, text.contains("event:Logout") && text.endsWith("<end>"))
    assertEquals(Unauthorized, get("/student/exams?", session)._1)
    assertEquals(OK, get("/student/exams?", other)._1)
  }
}
