/*
 * Checks the exam routes of the running program on the fixture's exams 200 and 201. The public
 * views cover sessions, exams, capabilities and stats. The student side covers a student's exams
 * and registrations, plus register, exchange and unregister wishes and their removal. The program
 * must answer ServiceUnavailable while a migration row exists. Answers are parsed as JSON and
 * walked with field; 2001 is enrolled in group 1 slot 1 of exam 200 and 2002 is not.
 */
package pl.edu.velvaro.rejestracje.api.service.exams

import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model.StatusCodes._
import org.junit.Assert._
import org.junit.Test
import slick.jdbc.MySQLProfile.api._
import spray.json._
import spray.json.DefaultJsonProtocol._

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.api.service.ServiceFixture._
import pl.edu.velvaro.rejestracje.core.database.TestDatabase.table

class ExamsServiceTest {
  /**
   * Drops the status and parses the body; the status is typed Any so any (status, body) pair fits.
   */
  def json(answer: (Any, String)): JsValue = answer._2.parseJson
  /**
   * Follows the names through nested objects and fails on a missing field or a non-object. With no
   * names it returns the value itself, which is how exam 201's object is reached below.
   */
  def field(value: JsValue, path: String*): JsValue = path.foldLeft(value)(_.asJsObject.fields(_))

  @Test def examinationSessionExamAndCapabilities(): Unit = {
    val session = json(request(GET, "/examination_sessions?examination_session_id=S11"))
    assertEquals(JsString("W11"), field(session, "faculty", "id"))
    assertEquals(NotFound, request(GET, "/examination_sessions?examination_session_id=none")._1)
    val exam = json(request(GET, "/exams?exam_id=200"))
    assertEquals(JsString("C11-A"), field(exam, "course", "id"))
    // Groups are keyed by number, so the checks do not depend on the order the answer lists them
    // in.
    val groups = field(exam, "groups").convertTo[Seq[JsValue]].map(g => field(g, "number") -> g).toMap
    assertEquals(Set(JsNumber(1), JsNumber(2)), groups.keySet)
    assertEquals("examiners of the group", Seq(JsNumber(2003)),
      field(groups(JsNumber(1)), "examiners").convertTo[Seq[JsValue]].map(field(_, "id")))
    // Each group has two slots; 2001 sits in slot 1, so the counts read 1 and 0.
    assertEquals("the enrolled student", Seq(1, 0), field(groups(JsNumber(1)), "slots").convertTo[Seq[JsValue]]
      .map(field(_, "attendeesCount")).map(_.convertTo[Int]))
    assertEquals(NotFound, request(GET, "/exams?exam_id=299")._1)
    // capabilities hold for the stored epoch (the first micro round) and older ones only
    val capabilities = json(request(GET, "/exams/capabilities?exam_id=200&epoch=1"))
    assertEquals(JsTrue, field(capabilities, "canRegister"))
    // Epoch 0 is older than the stored 1 and still answered; epoch 2 is not reached yet and is
    // refused.
    assertEquals(OK, request(GET, "/exams/capabilities?exam_id=200&epoch=0")._1)
    assertEquals(BadRequest, request(GET, "/exams/capabilities?exam_id=200&epoch=2")._1)
  }

  @Test def studentsExamsAndRegistrations(): Unit = {
    val session = request(POST, "/auth/session_from_api_token?token=api-2001")._2
    val exams = json(get("/student/exams?", session)).convertTo[Seq[JsValue]].map(e => field(e, "exam", "id") -> e).toMap
    assertEquals(Set(JsNumber(200), JsNumber(201)), exams.keySet)
    assertEquals(JsNumber(1), field(exams(JsNumber(200)), "studentTerm", "examSlotNo"))
    // 2001 takes exam 201's course but holds no term in it, so studentTerm is absent.
    assertEquals(None, field(exams(JsNumber(201))).asJsObject.fields.get("studentTerm"))
    // Without exam_id the answer nests exams by session code S11 and then by the exam id as a
    // string key.
    val legacy = json(get("/student/exam_registrations?", session))
    assertEquals(JsNumber(1), field(legacy, "exams", "S11", "200", "studentTerm", "examSlotNo"))
    assertEquals(JsNumber(1), field(registration(session), "registered", "examGroupNo"))
    // No session_id at all is Unauthorized.
    assertEquals(Unauthorized, request(GET, "/student/exams")._1)
  }

  @Test def registerExchangeUnregisterAndAbandon(): Unit = {
    val student = signIn(2002)
    val enrolled = signIn(2001)
    def send(session: String, method: akka.http.scaladsl.model.HttpMethod, action: String, params: String) =
      request(method, s"/student/exam_registrations/$action?exam_id=200$params&session_id=$session")
    // Lists one wish kind as "(group,slot)" strings in the order the answer gives; a tuple of two
    // JsNumbers prints as, e.g., (2,1).
    def wants(session: String, kind: String) =
      field(registration(session), kind).convertTo[Seq[JsValue]].map(w => (field(w, "examGroupNo"), field(w, "examSlotNo")).toString)
    assertEquals((OK, "\"Ack\""), send(student, PUT, "register", "&exam_group_no=1&exam_slot_no=2&priority=0"))
    assertEquals(OK, send(student, PUT, "register", "&exam_group_no=2&exam_slot_no=1&priority=0")._1)
    // Both wishes went in at priority 0 and the later one, group 2 slot 1, comes first, so
    // priority 0 puts a new wish ahead of earlier ones.
    assertEquals(Seq("(2,1)", "(1,2)"), wants(student, "wantRegister"))
    assertEquals("priority past the wishes", BadRequest, send(student, PUT, "register", "&exam_group_no=2&exam_slot_no=2&priority=5")._1)
    // Maps each "(group,slot)" of exam 200 to its pair of wish count and registered value from the
    // public stats.
    val stats = for (group <- field(json(request(GET, "/exams/stats?exam_id=200")), "examGroups").convertTo[Seq[JsValue]];
      slot <- field(group, "examSlots").convertTo[Seq[JsValue]])
      yield (field(group, "examGroupNo"), field(slot, "examSlotNo")).toString -> (field(slot, "wantRegisterCount"), field(slot, "registered"))
    // Group 1 slot 2 holds 2002's single wish and nobody registered.
    assertEquals((JsNumber(1), JsNumber(0)), stats.toMap.apply("(1,2)"))
    assertEquals(OK, send(student, DELETE, "register", "&exam_group_no=1&exam_slot_no=2")._1)
    // Deleting the wish for (1,2) leaves only (2,1).
    assertEquals(Seq("(2,1)"), wants(student, "wantRegister"))
    assertEquals("not enrolled", BadRequest, send(student, PUT, "exchange", "&exam_group_no=2&exam_slot_no=2&priority=0")._1)
    assertEquals("already enrolled", BadRequest, send(enrolled, PUT, "register", "&exam_group_no=2&exam_slot_no=2&priority=0")._1)

    // 2001 may ask to move from group 1 slot 1 to group 2 slot 2; the wish shows under
    // wantExchange and goes when deleted.
    assertEquals(OK, send(enrolled, PUT, "exchange", "&exam_group_no=2&exam_slot_no=2&priority=0")._1)
    assertEquals(Seq("(2,2)"), wants(enrolled, "wantExchange"))
    assertEquals(OK, send(enrolled, DELETE, "exchange", "&exam_group_no=2&exam_slot_no=2")._1)
    assertEquals(Seq(), wants(enrolled, "wantExchange"))
    // Unregistering only sets isWantUnregister: the place is still reported under registered, and
    // the DELETE clears the flag again.
    assertEquals(OK, send(enrolled, PUT, "unregister", "")._1)
    assertEquals(JsTrue, field(registration(enrolled), "registered", "isWantUnregister"))
    assertEquals(OK, send(enrolled, DELETE, "unregister", "")._1)
    assertEquals(JsFalse, field(registration(enrolled), "registered", "isWantUnregister"))
  }

  @Test def unavailableWhileAMigrationRuns(): Unit = {
    val session = request(POST, "/auth/session_from_api_token?token=api-2001")._2
    // A M_MIGRATIONS row started now makes the program answer ServiceUnavailable. The finally
    // block deletes the row whatever the assertion does, so the check after it and the other tests
    // get OK again.
    await(database.insertToTables(Map(table("M_MIGRATIONS", "id start_time", s"2000 ${at(0)}"))))
    try assertEquals(ServiceUnavailable, eventually(get("/student/exams?", session)._1)(_ == ServiceUnavailable))
    finally await(database.db.run(sqlu"delete from M_MIGRATIONS where id = ${2000}"))
    assertEquals(OK, eventually(get("/student/exams?", session)._1)(_ == OK))
  }
}
