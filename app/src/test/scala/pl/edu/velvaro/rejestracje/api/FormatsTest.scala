/*
 * Checks DefaultJsonFormats and TokenRegistration.currentState. Ids and enumerated values are
 * written as bare JSON values. Maps keyed by numeric ids become objects with the numbers as keys,
 * and a non-numeric key is rejected. Date-times survive a round trip to the millisecond, while
 * durations keep whole seconds only. currentState picks a state from where the present falls among
 * a registration's rounds.
 */
package pl.edu.velvaro.rejestracje.api

import com.github.nscala_time.time.Imports._
import org.junit.Assert._
import org.junit.Test
import spray.json._

import pl.edu.velvaro.rejestracje.api.DefaultJsonFormats._
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData._
import pl.edu.velvaro.rejestracje.core.Common.LangDict
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._

class FormatsTest {
  @Test def idsAreWrittenBare(): Unit = {
    assertEquals(JsString("1000-INF"), CourseId("1000-INF").toJson)
    assertEquals(JsNumber(42), UserId(42).toJson)
    assertEquals(TermId("2024Z"), JsString("2024Z").convertTo[TermId])
    assertEquals(ExamId(7), JsNumber(7).convertTo[ExamId])
    assertEquals(JsString("MicroRound"), (RegistrationType.MicroRound: RegistrationType).toJson)
  }

  /**
   * The keys are written as strings. Reading back a key that is not a number throws
   * NumberFormatException rather than a JSON error.
   */
  @Test def keyMapsRoundTripAndRefuseNonNumericKeys(): Unit = {
    val map = Map(ExamGroupNo(1) -> 10, ExamGroupNo(2) -> 20)
    val json = map.toJson
    assertEquals("""{"1":10,"2":20}""", json.compactPrint)
    assertEquals(map, json.convertTo[Map[ExamGroupNo, Int]])
    try {
      """{"x":1}""".parseJson.convertTo[Map[CourseUnitId, Int]]
      fail()
    } catch { case _: NumberFormatException => }
  }

  @Test def timesKeepWhatTheirFormatHolds(): Unit = {
    val dt = new DateTime(2024, 2, 3, 4, 5, 6, 7)
    val format = DefaultJsonFormats.DateTimeFormat
    assertEquals(dt.getMillis, format.read(format.write(dt)).getMillis)
    // 1500 ms comes back as 1000 ms, which shows the duration format keeps whole seconds only.
    assertEquals(1000L, Duration.millis(1500).toJson.convertTo[Duration].getMillis)
  }

  /**
   * Builds a direct registration whose rounds are numbered from 0 in the order given.
   */
  def registration(rounds: (DateTime, DateTime)*) = TokenRegistration(Set(), Set(), LangDict("r"),
    RegistrationId("R"), isLinkMandatory = false, LangDict("m"),
    rounds.zipWithIndex.map { case ((from, to), i) =>
      TokenRegistrationRound(from, to, None, None, RegistrationRoundId(i), isDedicated = false,
        isExchange = false, isOnlyEntitled = false, None, None, LangDict("t"), None, RegistrationId("R"), Set())
    }, LangDict("s"), RegistrationStatus.Active, Set(), RegistrationType.Direct)

  /**
   * Five cases are checked. No rounds gives UndefinedRegistration. Inside a round gives MicroRound
   * with that round's bounds. Between rounds gives SuspendedRegistration from the end of the past
   * round to the start of the next. Before all rounds gives PendingRegistration with no start, and
   * after all rounds gives FinishedRegistration with no end.
   */
  @Test def currentStateFollowsRounds(): Unit = {
    val now = DateTime.now
    val past = (now - 10.days, now - 9.days)
    val current = (now - 1.day, now + 1.day)
    val future = (now + 9.days, now + 10.days)
    assertEquals(UndefinedRegistration, registration().currentState.state)
    val inRound = registration(past, current, future).currentState
    assertEquals((MicroRound, Some(current._1), Some(current._2)), (inRound.state, inRound.start, inRound.end))
    val between = registration(past, future).currentState
    assertEquals((SuspendedRegistration, Some(past._2), Some(future._1)), (between.state, between.start, between.end))
    assertEquals((PendingRegistration, None), (registration(future).currentState.state, registration(future).currentState.start))
    assertEquals((FinishedRegistration, None), (registration(past).currentState.state, registration(past).currentState.end))
  }
}
