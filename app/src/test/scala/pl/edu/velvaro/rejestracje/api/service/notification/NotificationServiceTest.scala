/*
 * Opens user 2001's notification stream and waits for exam 200's state. It then starts exam 201's
 * runner and expects a MicroRound state for it on the same stream.
 */
package pl.edu.velvaro.rejestracje.api.service.notification

import org.junit.Assert._
import org.junit.Test
import spray.json._

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.api.service.ServiceFixture._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.ExamId

class NotificationServiceTest {
  @Test def streamReceivesTheStatesOfTheStudentsExams(): Unit = {
    val events = stream(signIn(2001))
    // the state at the start, then the change of a runner started meanwhile
    eventually(events.toString)(_.contains("\"examId\":200"))
    startRunner("examRegistrationRunners", ExamId(201))
    val text = eventually(events.toString)(_.contains("\"examId\":201"))
    // Splits the text into server-sent events at blank lines, keeps the ExamRegistrationState ones
    // and parses the JSON after data: in each.
    val states = text.split("\n\n").filter(_.contains("event:ExamRegistrationState"))
      .map(_.split("\n").find(_.startsWith("data:")).get.drop(5).parseJson.asJsObject.fields)
    assertTrue(text, states.exists(s => s("examId") == JsNumber(201) && s("state") == JsString("MicroRound")))
  }
}
