/*
 * Supplies the spray-json formats the API layer uses for domain types, mixed into akka-http's
 * spray-json marshalling support so routes can marshal them directly. Generic builders cover three
 * shapes: identifier wrappers written as their bare string or long value, maps keyed by
 * identifiers, and enumerated types written as their code. The implicit vals and defs apply these
 * builders to each concrete type. Joda date-times and durations get hand-written formats.
 */
package pl.edu.velvaro.rejestracje.api

import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import scala.reflect._
import com.github.nscala_time.time.Imports._
import spray.json._

trait DefaultJsonFormats extends DefaultJsonProtocol with akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport {

  // Write-only format: serializes an object as its class name (without the trailing "$")
  def objectFormat[T: ClassTag] = new RootJsonFormat[T] {
    // Captured only so that `read` can name the runtime class in its error message.
    val ct = implicitly[ClassTag[T]]

    def write(obj: T): JsValue =
      obj.getClass.getSimpleName.stripSuffix("$").toJson

    // Reading always fails, so any value using this format can appear in responses but never in
    // request bodies.
    def read(json: JsValue) = deserializationError(
      s"${ct.runtimeClass.getSimpleName} does not support deserialization"
    )
  }

  def stringAnyValFormat[T <: StringAnyVal](fromString: String => T) = new JsonFormat[T] {
    // The JSON value must be a string; any other JSON type makes `convertTo` raise a
    // deserialization error before `fromString` runs.
    def read(json: JsValue): T = fromString(json.convertTo[String])
    def write(t: T): JsValue = t.value.toJson
  }

  def longAnyValFormat[T <: LongAnyVal](fromLong: Long => T) = new JsonFormat[T] {
    // For example, the number 42 becomes fromLong(42L), and writing emits the wrapped value again,
    // so the JSON carries no wrapper.
    def read(json: JsValue): T = fromLong(json.convertTo[Long])
    def write(t: T): JsValue = t.value.toJson
  }

  // JSON object keys are strings, so map keys are written with toString and parsed back with fromString
  def stringKeyMapFormat[K, V: JsonFormat](fromString: String => K) = new RootJsonFormat[Map[K, V]] {
    def read(json: JsValue): Map[K, V] =
      json.convertTo[Map[String, V]] map (e => fromString(e._1) -> e._2)

    def write(m: Map[K, V]): JsValue =
      // Writing depends on the key's toString giving the same text that the matching `fromString`
      // accepts when the map is read back.
      m map(e => e._1.toString -> e._2) toJson
  }

  /**
   * Each identifier is read and written as a string or a number according to whether it extends
   * StringAnyVal or LongAnyVal.
   */
  implicit val buildingIdFormat = stringAnyValFormat(BuildingId)
  implicit val changeIdFormat = longAnyValFormat(ChangeId)
  implicit val classGroupNoFormat = longAnyValFormat(ClassGroupNo)
  implicit val classGroupWeeklyMeetingIdFormat = longAnyValFormat(ClassGroupWeeklyMeetingId)
  implicit val classTypeIdFormat = stringAnyValFormat(ClassTypeId)
  implicit val courseIdFormat = stringAnyValFormat(CourseId)
  implicit val courseUnitIdFormat = longAnyValFormat(CourseUnitId)
  implicit val coursesGroupIdFormat = stringAnyValFormat(CoursesGroupId)
  implicit val creditsTypeIdFormat = stringAnyValFormat(CreditsTypeId)
  implicit val employeeIdFormat = longAnyValFormat(EmployeeId)
  implicit val examinationSessionIdFormat = stringAnyValFormat(ExaminationSessionId)
  implicit val examGroupNoFormat = longAnyValFormat(ExamGroupNo)
  implicit val examIdFormat = longAnyValFormat(ExamId)
  implicit val examSlotNoFormat = longAnyValFormat(ExamSlotNo)
  implicit val facultyIdFormat = stringAnyValFormat(FacultyId)
  implicit val gradeTypeIdFormat = stringAnyValFormat(GradeTypeId)
  implicit val gradeOrderFormat = longAnyValFormat(GradeOrder)
  implicit val languageIdFormat = stringAnyValFormat(LanguageId)
  implicit val programmeIdFormat = stringAnyValFormat(ProgrammeId)
  implicit val programmeStudentIdFormat = longAnyValFormat(ProgrammeStudentId)
  implicit val registrationIdFormat = stringAnyValFormat(RegistrationId)
  implicit val registrationRoundIdFormat = longAnyValFormat(RegistrationRoundId)
  implicit val reportIdFormat = longAnyValFormat(ReportId)
  implicit val reportSessionNoFormat = longAnyValFormat(ReportSessionNo)
  implicit val reportTypeIdFormat = stringAnyValFormat(ReportTypeId)
  implicit val roomIdFormat = longAnyValFormat(RoomId)
  implicit val stageIdFormat = stringAnyValFormat(StageId)
  implicit val stageStudentIdFormat = longAnyValFormat(StageStudentId)
  implicit val termIdFormat = stringAnyValFormat(TermId)
  implicit val testIdFormat = stringAnyValFormat(TestId)
  implicit val titleIdFormat = longAnyValFormat(TitleId)
  implicit val tokenTypeIdFormat = stringAnyValFormat(TokenTypeId)
  implicit val userIdFormat = longAnyValFormat(UserId)
  implicit val weeklyMeetingOptionIdFormat = longAnyValFormat(WeeklyMeetingOptionId)

  /**
   * These are defs rather than vals so that a format is built for each value type V that has its
   * own JsonFormat. A key such as "12" becomes ClassGroupNo(12L); a key that is not a valid long
   * makes toLong throw NumberFormatException.
   */
  implicit def classGroupNoKeyMapFormat[V: JsonFormat] = stringKeyMapFormat[ClassGroupNo, V](s => ClassGroupNo(s.toLong))
  implicit def courseUnitIdKeyMapFormat[V: JsonFormat] = stringKeyMapFormat[CourseUnitId, V](s => CourseUnitId(s.toLong))
  implicit def examGroupNoKeyMapFormat[V: JsonFormat] = stringKeyMapFormat[ExamGroupNo, V](s => ExamGroupNo(s.toLong))
  implicit def examIdKeyMapFormat[V: JsonFormat] = stringKeyMapFormat[ExamId, V](s => ExamId(s.toLong))
  implicit def examSlotNoKeyMapFormat[V: JsonFormat] = stringKeyMapFormat[ExamSlotNo, V](s => ExamSlotNo(s.toLong))

  /**
   * Writes the type's `code` as a JSON string and hands strings it reads to the factory's
   * `decode`, so what is accepted on input is decided by that factory.
   */
  def enumeratedDataTypeFormat[T <: EnumeratedDataType[_]]
    (enumeratingFactory: EnumeratingFactory[T, _]) =

    new JsonFormat[T] {
      def read(json: JsValue): T = enumeratingFactory.decode(json.convertTo[String])
      def write(t: T): JsValue = t.code.toJson
    }

  implicit val classGroupWeeklyMeetingFrequencyFormat = enumeratedDataTypeFormat(ClassGroupWeeklyMeetingFrequency)
  implicit val courseInRegistrationStatusFormat = enumeratedDataTypeFormat(CourseInRegistrationStatus)
  implicit val courseProgrammeStudentStatusFormat = enumeratedDataTypeFormat(CourseProgrammeStudentStatus)
  implicit val courseStudentRegistrationStatusFormat = enumeratedDataTypeFormat(CourseStudentRegistrationStatus)
  implicit val examinationSessionStatusFormat = enumeratedDataTypeFormat(ExaminationSessionStatus)
  implicit val registrationModelFormat = enumeratedDataTypeFormat(RegistrationModel)
  implicit val examTypeFormat = enumeratedDataTypeFormat(ExamType)
  implicit val programmeStudentStatusFormat = enumeratedDataTypeFormat(ProgrammeStudentStatus)
  implicit val registrationStatusFormat = enumeratedDataTypeFormat(RegistrationStatus)
  implicit val registrationTypeFormat = enumeratedDataTypeFormat(RegistrationType)
  implicit val stageStudentStatusFormat = enumeratedDataTypeFormat(StageStudentStatus)
  implicit val userSexFormat = enumeratedDataTypeFormat(UserSex)
  implicit val weeklyMeetingOptionDayFormat = enumeratedDataTypeFormat(WeeklyMeetingOptionDay)

  implicit object DateTimeFormat extends JsonFormat[DateTime] {
    /**
     * One shared formatter handles both printing and parsing, so a written timestamp reads back
     * under the same pattern.
     */
    def write(dt: DateTime): JsValue = Utils.dateTimeFormat.print(dt).toJson
    def read(json: JsValue): DateTime = Utils.dateTimeFormat.parseDateTime(json.convertTo[String])
  }

  implicit object DurationFormat extends JsonFormat[Duration] {
    /**
     * Only whole seconds are kept: a 1500 ms duration is written as 1 and reads back as 1000 ms.
     */
    def write(d: Duration): JsValue = d.getStandardSeconds.toJson
    def read(json: JsValue): Duration = Duration.standardSeconds(json.convertTo[Long])
  }

}

/**
 * Lets callers import these formats with `DefaultJsonFormats._` instead of mixing in the trait.
 */
object DefaultJsonFormats extends DefaultJsonFormats
