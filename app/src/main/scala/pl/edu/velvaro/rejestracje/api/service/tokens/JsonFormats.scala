/*
 * Spray-json formats for the token API's responses and the stored token-registration types they
 * embed. Each jsonFormatN builds a format from the case class's apply, whose parameter count must
 * be N. The vals are initialised in order, and each jsonFormatN takes its field formats when its
 * own val is built, so a format needed by a later one must come first; declared later, it would
 * still be null at that moment.
 */
package pl.edu.velvaro.rejestracje.api.service.tokens
import pl.edu.velvaro.rejestracje.api.service.CommonJsonFormats
import pl.edu.velvaro.rejestracje.core.Common.CourseLink
import pl.edu.velvaro.rejestracje.core.storage

/**
 * As in the exams' JsonFormats, a format that another one needs is declared above it, and JSON
 * keys are the case class parameter names.
 */
trait JsonFormats extends CommonJsonFormats {
  import spray.json._
  import storage.RegistrationStatesStorage.{CourseInRegistrationCapabilities, TokenRegistrationCapabilities}
  import storage.TokenRegistrationsStorage.{ClassGroupRegistrationStats, StudentTokenRegistrationExchange}
  import storage.PreferencesStorage.StudentPreferences
  import TokensServiceData._

  /**
   * User, Address, Building, Room and the weekly meeting formats go bottom-up: Building holds an
   * Address, Room a Building, and a weekly meeting a Room and an option.
   */
  implicit val tsdUserFormat: RootJsonFormat[User] = jsonFormat5(User.apply)

  implicit val tsdAddressFormat: RootJsonFormat[Address] = jsonFormat4(Address.apply)

  implicit val tsdBuildingFormat: RootJsonFormat[Building] = jsonFormat5(Building.apply)

  implicit val tsdRoomFormat: RootJsonFormat[Room] = jsonFormat3(Room.apply)

  implicit val tsdWeeklyMeetingOptionFormat: RootJsonFormat[WeeklyMeetingOption] = jsonFormat5(WeeklyMeetingOption.apply)

  implicit val tsdClassGroupWeeklyMeetingFormat: RootJsonFormat[ClassGroupWeeklyMeeting] = jsonFormat3(ClassGroupWeeklyMeeting.apply)

  implicit val tsdFacultyFormat: RootJsonFormat[Faculty] = jsonFormat2(Faculty.apply)

  implicit val tsdSimpleProgrammeFormat: RootJsonFormat[SimpleProgramme] = jsonFormat2(SimpleProgramme.apply)

  implicit val tsdStageFormat: RootJsonFormat[Stage] = jsonFormat2(Stage.apply)

  /**
   * A dedication holds an optional Faculty, SimpleProgramme and Stage, declared just above.
   */
  implicit val tsdClassGroupDedicationFormat: RootJsonFormat[ClassGroupDedication] = jsonFormat4(ClassGroupDedication.apply)

  /**
   * Needs the dedication, User and weekly meeting formats above, for its fields capacity,
   * dedications, description, lecturers, number and weeklyMeetings.
   */
  implicit val tsdClassGroupFormat: RootJsonFormat[ClassGroup] = jsonFormat6(ClassGroup.apply)

  implicit val tsdClassTypeFormat: RootJsonFormat[ClassType] = jsonFormat2(ClassType.apply)

  implicit val tsdTokensFormat: RootJsonFormat[Tokens] = jsonFormat3(Tokens.apply)

  /**
   * A course unit holds its class groups, its ClassType and its Tokens, so those three come first.
   */
  implicit val tsdCourseUnitFormat: RootJsonFormat[CourseUnit] = jsonFormat5(CourseUnit.apply)

  implicit val tsdTermFormat: RootJsonFormat[Term] = jsonFormat2(Term.apply)

  implicit val tsdTestFormat: RootJsonFormat[Test] = jsonFormat2(Test.apply)

  /**
   * SimpleCourse nests CourseUnit, Term and Test, all declared above.
   */
  implicit val tsdSimpleCourseFormat: RootJsonFormat[SimpleCourse] = jsonFormat10(SimpleCourse.apply)

  implicit val tsdCoursesGroupFormat: RootJsonFormat[CoursesGroup] = jsonFormat2(CoursesGroup.apply)

  implicit val tsdTokenPriceFormat: RootJsonFormat[TokenPrice] = jsonFormat4(TokenPrice.apply)

  /**
   * Fourteen fields, the round's Tokens among them; TokenRegistration below nests rounds,
   * SimpleCourse, CoursesGroup and TokenPrice.
   */
  implicit val tsdTokenRegistrationRoundFormat: RootJsonFormat[TokenRegistrationRound] = jsonFormat14(TokenRegistrationRound.apply)

  implicit val tsdTokenRegistrationFormat: RootJsonFormat[TokenRegistration] = jsonFormat11(TokenRegistration.apply)

  /**
   * TokenRegistration without the courses and prices, plus a Faculty.
   */
  implicit val tsdSimpleTokenRegistrationFormat: RootJsonFormat[SimpleTokenRegistration] = jsonFormat9(SimpleTokenRegistration.apply)

  implicit val tsdCourseCreditsFormat: RootJsonFormat[CourseCredits] = jsonFormat2(CourseCredits.apply)

  implicit val tsdLanguageFormat: RootJsonFormat[Language] = jsonFormat2(Language.apply)

  implicit val tsdReportTypeFormat: RootJsonFormat[ReportType] = jsonFormat2(ReportType.apply)

  /**
   * Eighteen fields; nests CourseCredits, Language and ReportType from just above, and CourseUnit,
   * Term and Test from higher up.
   */
  implicit val tsdCourseFormat: RootJsonFormat[Course] = jsonFormat18(Course.apply)

  implicit val tsdStudentTokensFormat: RootJsonFormat[StudentTokens] = jsonFormat7(StudentTokens.apply)

  /**
   * Programme holds its faculties, and ProgrammeStudent a Programme and StageStudent entries.
   */
  implicit val tsdProgrammeFormat: RootJsonFormat[Programme] = jsonFormat3(Programme.apply)

  implicit val tsdStageStudentFormat: RootJsonFormat[StageStudent] = jsonFormat2(StageStudent.apply)

  implicit val tsdProgrammeStudentFormat: RootJsonFormat[ProgrammeStudent] = jsonFormat4(ProgrammeStudent.apply)

  implicit val trsClassGroupRegistrationStatsFormat: RootJsonFormat[ClassGroupRegistrationStats] = jsonFormat4(ClassGroupRegistrationStats.apply)

  implicit val tsdCourseUnitRegistrationStatsFormat: RootJsonFormat[CourseUnitRegistrationStats] = jsonFormat1(CourseUnitRegistrationStats.apply)

  implicit val tsdTokenRegistrationStatsFormat: RootJsonFormat[TokenRegistrationStats] = jsonFormat1(TokenRegistrationStats.apply)

  /**
   * Declared before the student registration formats that embed course links.
   */
  implicit val courseLinkFormat: RootJsonFormat[CourseLink] = jsonFormat2(CourseLink.apply)

  implicit val tsdStudentPurchasedTokensFormat: RootJsonFormat[StudentPurchasedTokens] = jsonFormat3(StudentPurchasedTokens.apply)

  /**
   * Embeds the StudentPurchasedTokens declared above.
   */
  implicit val tsdStudentTokenCourseUnitRegisteredFormat: RootJsonFormat[StudentTokenCourseUnitRegistered] = jsonFormat7(StudentTokenCourseUnitRegistered.apply)

  /**
   * Holds course links and the registered course units declared above it.
   */
  implicit val tsdStudentTokenCourseEditionRegisteredFormat: RootJsonFormat[StudentTokenCourseEditionRegistered] = jsonFormat4(StudentTokenCourseEditionRegistered.apply)

  implicit val tsdStudentTokenCourseUnitWantRegisterFormat: RootJsonFormat[StudentTokenCourseUnitWantRegister] = jsonFormat2(StudentTokenCourseUnitWantRegister.apply)

  /**
   * Carries an optional CourseLink and StudentTokenCourseUnitWantRegister entries.
   */
  implicit val tsdStudentTokenCourseEditionWantRegisterFormat: RootJsonFormat[StudentTokenCourseEditionWantRegister] = jsonFormat4(StudentTokenCourseEditionWantRegister.apply)

  implicit val trsStudentTokenRegistrationExchangeFormat: RootJsonFormat[StudentTokenRegistrationExchange] = jsonFormat4(StudentTokenRegistrationExchange.apply)

  /**
   * Comes after the student registration formats because it holds registered and wanted course
   * editions.
   */
  implicit val tsdStudentTokenRegistrationFormat: RootJsonFormat[StudentTokenRegistration] = jsonFormat3(StudentTokenRegistration.apply)

  implicit val tsdStudentTokenRegisteredFormat: RootJsonFormat[StudentTokenRegistered] = jsonFormat10(StudentTokenRegistered.apply)

  implicit val rssCourseInRegistrationCapabilitiesFormat: RootJsonFormat[CourseInRegistrationCapabilities] = jsonFormat1(CourseInRegistrationCapabilities.apply)

  implicit val rssTokenRegistrationCapabilitiesFormat: RootJsonFormat[TokenRegistrationCapabilities] = jsonFormat2(TokenRegistrationCapabilities.apply)

  implicit val psStudentPreferencesFormat: RootJsonFormat[StudentPreferences] = jsonFormat1(StudentPreferences.apply)
}

/**
 * Lets callers import JsonFormats._ instead of mixing the trait in.
 */
object JsonFormats extends JsonFormats
