/*
 * Defines spray-json formats for the exam service's response and request types, for storage-level
 * statistics and capability types, and for the token service's user type. All of them are built
 * with jsonFormatN from each case class's companion apply, so every field becomes a JSON key named
 * after that field. The trait is meant to be mixed into code that marshals these types, and the
 * object below offers the same formats by import. Implicit vals in a trait initialize in
 * declaration order, so a format used by another format should be declared above it; otherwise the
 * outer format captures null and fails at runtime.
 */
package pl.edu.velvaro.rejestracje.api.service.exams
import pl.edu.velvaro.rejestracje.api.service.CommonJsonFormats
import pl.edu.velvaro.rejestracje.core.storage

/**
 * Extending CommonJsonFormats brings its implicits into scope for the jsonFormatN calls below.
 */
trait JsonFormats extends CommonJsonFormats {
  import spray.json._
  import storage.RegistrationStatesStorage.{ExamRegistrationCapabilities, ExamGroupRegistrationCapabilities}
  import storage.ExamRegistrationsStorage.ExamSlotRegistrationStats
  import ExamsServiceData.BuildingData
  import ExamsServiceData.RoomData
  import ExamsServiceData.FacultyData
  import ExamsServiceData.CourseData
  import ExamsServiceData.ExamrepSessionData
  import ExamsServiceData.TermData
  import ExamsServiceData.ExamConditionData
  import ExamsServiceData.ExaminationSessionData
  import ExamsServiceData.ExamSlotData
  import ExamsServiceData.ExamData
  import ExamsServiceData.ExamRegistrationStats
  import ExamsServiceData.ExamGroupRegistrationStats
  import ExamsServiceData.Enrolment
  import ExamsServiceData.StudentExams
  import ExamsServiceData.LegacyStudentExams
  import ExamsServiceData.StudentExamsData
  import ExamsServiceData.LegacyStudentExamsData
  import ExamsServiceData.StudentExamRegistered
  import ExamsServiceData.StudentExamRegistration
  import ExamsServiceData.ExamGroupNoAndExamSlotNo
  import ExamsServiceData.ExamGroupData
  import pl.edu.velvaro.rejestracje.api.service.tokens.{TokensServiceData => tsd}

  /**
   * The token service's User is formatted here too, so exam endpoints can serialize it without
   * importing the token formats.
   */
  implicit val tsdUserFormat: RootJsonFormat[tsd.User] = jsonFormat5(tsd.User.apply)

  implicit val esdBuildingDataFormat: RootJsonFormat[BuildingData] = jsonFormat2(BuildingData.apply)

  implicit val esdRoomDataFormat: RootJsonFormat[RoomData] = jsonFormat3(RoomData.apply)

  implicit val esdFacutyDataFormat: RootJsonFormat[FacultyData] = jsonFormat2(FacultyData.apply)

  implicit val esdCourseDataFormat: RootJsonFormat[CourseData] = jsonFormat2(CourseData.apply)

  implicit val esdExamrepSessionDataFormat: RootJsonFormat[ExamrepSessionData] = jsonFormat2(ExamrepSessionData.apply)

  implicit val esdTermDataFormat: RootJsonFormat[TermData] = jsonFormat3(TermData.apply)

  implicit val esdExamConditionDataFormat: RootJsonFormat[ExamConditionData] = jsonFormat3(ExamConditionData.apply)

  implicit val esdExaminationSessionDataFormat: RootJsonFormat[ExaminationSessionData] = jsonFormat7(ExaminationSessionData.apply)

  implicit val esdExamSlotDataFormat: RootJsonFormat[ExamSlotData] = jsonFormat5(ExamSlotData.apply)

  implicit val esdExamGroupDataFormat: RootJsonFormat[ExamGroupData] = jsonFormat11(ExamGroupData.apply)

  /**
   * ExamData uses jsonFormat21. The N in jsonFormatN must equal the case class's field count, and
   * spray-json only provides versions up to 22, so ExamData can gain one more field at most before
   * it needs a hand-written format.
   */
  implicit val esdExamDataFormat: RootJsonFormat[ExamData] = jsonFormat21(ExamData.apply)

  /**
   * This storage type is serialized directly, with no service-layer copy, so renaming its fields
   * changes the JSON keys.
   */
  implicit val ersExamSlotRegistrationStatsFormat: RootJsonFormat[ExamSlotRegistrationStats] = jsonFormat6(ExamSlotRegistrationStats.apply)

  implicit val esdExamGroupRegistrationStatsFormat: RootJsonFormat[ExamGroupRegistrationStats] = jsonFormat2(ExamGroupRegistrationStats.apply)

  implicit val esdExamRegistrationStatsFormat: RootJsonFormat[ExamRegistrationStats] = jsonFormat1(ExamRegistrationStats.apply)

  implicit val esdEnrolment: RootJsonFormat[Enrolment] = jsonFormat4(Enrolment.apply)

  implicit val esdStudentExamsData: RootJsonFormat[StudentExamsData] = jsonFormat3(StudentExamsData.apply)

  implicit val esdLegacyStudentExamsData: RootJsonFormat[LegacyStudentExamsData] = jsonFormat2(LegacyStudentExamsData.apply)

  implicit val esdStudentExamsFormat: RootJsonFormat[StudentExams] = jsonFormat1(StudentExams.apply)

  implicit val esdLegacyStudentExamsFormat: RootJsonFormat[LegacyStudentExams] = jsonFormat1(LegacyStudentExams.apply)

  implicit val esdStudentExamRegisteredFormat: RootJsonFormat[StudentExamRegistered] = jsonFormat3(StudentExamRegistered.apply)

  implicit val esdExamGroupNoAndExamSlotNoFormat: RootJsonFormat[ExamGroupNoAndExamSlotNo] = jsonFormat2(ExamGroupNoAndExamSlotNo.apply)

  implicit val esdStudentExamRegistrationFormat: RootJsonFormat[StudentExamRegistration] = jsonFormat3(StudentExamRegistration.apply)

  /**
   * The capability formats come from the registration-states storage.
   */
  implicit val rssExamGroupRegistrationCapabilitiesFormat: RootJsonFormat[ExamGroupRegistrationCapabilities] = jsonFormat4(ExamGroupRegistrationCapabilities.apply)

  implicit val rssExamRegistrationCapabilitiesFormat: RootJsonFormat[ExamRegistrationCapabilities] = jsonFormat5(ExamRegistrationCapabilities.apply)
}

/**
 * Lets callers import JsonFormats._ instead of mixing in the trait.
 */
object JsonFormats extends JsonFormats
