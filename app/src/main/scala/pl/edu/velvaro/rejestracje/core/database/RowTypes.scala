/*
 * Defines immutable row records, one case class per kind of stored record, gathered in a single
 * object. Their fields use the identifier and enumeration types from the datatypes package, plus
 * DateTime and Duration through nscala-time. Records link to each other only through id values.
 * For example, a class group is keyed by its course unit id together with its number, and
 * participants, lecturers, weekly meetings and programme-stage rows repeat that same pair. There
 * are no methods, so each record is compared, copied and pattern-matched field by field through
 * the case class machinery. Fields that may be absent are Options.
 */
package pl.edu.velvaro.rejestracje.core.database

import com.github.nscala_time.time.Imports.{DateTime, Duration}
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

/**
 * Callers usually bring every record into scope by importing RowTypes members, so adding a case
 * class here adds a name to all those scopes.
 */
object RowTypes {
  case class Address(
    buildingId: Option[BuildingId],
    city: Option[String],
    houseNumber: Option[String],
    placeNumber: Option[String],
    street: Option[String])

  /**
   * Only tokenTypeId, tokensSpent, isPaid and userId are required here. Course and term are
   * optional and take the place of the course unit and group pair that ClassGroupParticipant uses.
   */
  case class ArchivalTokenRegistration(
    courseId: Option[CourseId],
    courseNamePL: Option[String],
    isPaid: Boolean,
    termId: Option[TermId],
    tokenTypeId: TokenTypeId,
    tokensPurchased: Option[Int],
    tokensPurchasedPrice: Option[Double],
    tokensSpent: Int,
    userId: UserId)

  case class Building(
    id: BuildingId,
    latitude: Option[Double],
    longitude: Option[Double],
    nameEN: Option[String],
    namePL: String)

  /**
   * There is no single id field, so any lookup or equality check on a group needs both
   * courseUnitId and number. An absent capacity is None, which is distinct from a stored zero.
   */
  case class ClassGroup(
    capacity: Option[Int],
    courseUnitId: CourseUnitId,
    descriptionEN: Option[String],
    descriptionPL: Option[String],
    number: ClassGroupNo)

  /**
   * Every token and payment field is optional here, unlike in ArchivalTokenRegistration. Code that
   * copies a participant into an archival row must supply values for tokensSpent and isPaid when
   * these are None.
   */
  case class ClassGroupParticipant(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    isPaid: Option[Boolean],
    registrationDate: Option[DateTime],
    registrationUserId: Option[UserId],
    tokenTypeId: Option[TokenTypeId],
    tokensPurchased: Option[Int],
    tokensPurchasedPrice: Option[Double],
    tokensSpent: Option[Int],
    userId: UserId)

  case class ClassGroupProgrammeStage(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    facultyId: Option[FacultyId],
    programmeId: Option[ProgrammeId],
    sex: Option[UserSex],
    stageId: Option[StageId])

  case class ClassGroupWeeklyMeeting(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    frequency: Option[ClassGroupWeeklyMeetingFrequency],
    id: ClassGroupWeeklyMeetingId,
    roomId: Option[RoomId],
    weeklyMeetingOptionId: Option[WeeklyMeetingOptionId])

  case class ClassType(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: ClassTypeId)

  case class Course(
    bibliographyEN: Option[String],
    bibliographyPL: Option[String],
    descriptionEN: Option[String],
    descriptionPL: Option[String],
    facultyId: FacultyId,
    id: CourseId,
    languageId: Option[LanguageId],
    nameEN: Option[String],
    namePL: String,
    shortDescriptionEN: Option[String],
    shortDescriptionPL: Option[String])

  /**
   * termFrom is required and termTo is optional. Code reading a credit must handle a None end term
   * itself, because the record imposes no rule between the two terms.
   */
  case class CourseCredits(
    courseId: CourseId,
    creditsTypeId: CreditsTypeId,
    programmeId: Option[ProgrammeId],
    quantity: Double,
    termFrom: TermId,
    termTo: Option[TermId])

  case class CourseEdition(
    courseId: CourseId,
    notesEN: Option[String],
    notesPL: Option[String],
    reportTypeId: ReportTypeId,
    termId: TermId)

  case class CourseInRegistration(
    courseId: CourseId,
    fromDate: Option[DateTime],
    lowerLimit: Option[Int],
    registrationId: RegistrationId,
    status: CourseInRegistrationStatus,
    termId: TermId,
    testId: Option[TestId])

  case class CourseProgrammeStudent(
    courseId: CourseId,
    linkDate: Option[DateTime],
    linkStageStudentDate: Option[DateTime],
    linkStageStudentUserId: Option[UserId],
    linkUserId: Option[UserId],
    programmeStudentId: ProgrammeStudentId,
    stageStudentId: Option[StageStudentId],
    status: CourseProgrammeStudentStatus,
    termId: TermId,
    userId: UserId)

  case class CourseStudent(
    courseId: CourseId,
    registrationStatus: CourseStudentRegistrationStatus,
    termId: TermId,
    userId: UserId)

  case class CourseUnit(
    classTypeId: ClassTypeId,
    courseId: CourseId,
    hourCount: Option[Int],
    id: CourseUnitId,
    termId: TermId)

  case class CourseUnitTokens(
    count: Int,
    courseUnitId: CourseUnitId,
    tokenTypeId: TokenTypeId)

  case class CoursesGroup(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: CoursesGroupId,
    isVisible: Boolean)

  /**
   * This uses the same required-start, optional-end term pair as CourseCredits, here linking a
   * course into a group of courses.
   */
  case class CoursesGroupElement(
    courseId: CourseId,
    coursesGroupId: CoursesGroupId,
    termFrom: TermId,
    termTo: Option[TermId])

  case class Employee(
    id: EmployeeId,
    userId: UserId)

  case class Faculty(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: FacultyId)

  case class FacultyProgramme(
    facultyId: FacultyId,
    programmeId: ProgrammeId)

  case class Language(
    id: LanguageId,
    nameEN: String,
    namePL: String)

  case class Lecturer(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    employeeId: EmployeeId)

  case class ParameterOfWWW(
    key: String,
    value: String,
    inst: String)

  /**
   * The id is a plain Int rather than an identifier type, so the compiler will not catch it being
   * mixed up with other numeric ids. The inst string is shared in form with ParameterOfWWW.
   */
  case class Administrator(
    id: Int,
    userId: UserId,
    isSuperAdmin: Boolean,
    inst: String)

  case class Programme(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: ProgrammeId)

  case class ProgrammeStudent(
    id: ProgrammeStudentId,
    programmeId: ProgrammeId,
    status: ProgrammeStudentStatus,
    userId: UserId)

  case class Registration(
    descriptionEN: Option[String],
    descriptionPL: Option[String],
    id: RegistrationId,
    isLinkMandatory: Boolean,
    messageEN: Option[String],
    messagePL: Option[String],
    shortDescriptionPL: Option[String],
    status: RegistrationStatus,
    facultyId: FacultyId,
    registrationType: RegistrationType)

  /**
   * Both dates are required, while the two Duration fields and the Long calibration are optional.
   * The record does not check that dateFrom comes before dateTo.
   */
  case class RegistrationRound(
    dateFrom: DateTime,
    dateTo: DateTime,
    firstRoundCalibration: Option[Long],
    hasPriorities: Option[Boolean],
    id: RegistrationRoundId,
    isDedicated: Boolean,
    isExchange: Boolean,
    isOnlyEntitled: Boolean,
    microBreakLength: Option[Duration],
    microRoundLength: Option[Duration],
    nameEN: Option[String],
    namePL: String,
    preferencesLimit: Option[Int],
    registrationId: RegistrationId)

  case class RegistrationRoundTokens(
    count: Int,
    registrationRoundId: RegistrationRoundId,
    tokenTypeId: TokenTypeId)

  case class ReportType(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: ReportTypeId)

  case class Room(
    buildingId: BuildingId,
    id: RoomId,
    number: String)

  case class Stage(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: StageId)

  case class StageStudent(
    id: StageStudentId,
    programmeStudentId: ProgrammeStudentId,
    stageId: StageId,
    status: StageStudentStatus)

  /**
   * count and limit are independent Ints, and nothing here keeps count within limit.
   */
  case class StudentTokens(
    count: Int,
    isCancelled: Boolean,
    limit: Int,
    tokenTypeId: TokenTypeId,
    userId: UserId)

  /**
   * order is a separate Long from the date range, so sorting terms by order and sorting them by
   * dateFrom can give different results if the stored data disagree.
   */
  case class Term(
    dateFrom: DateTime,
    dateTo: DateTime,
    descriptionEN: Option[String],
    descriptionPL: String,
    id: TermId,
    order: Long)

  case class Test(
    id: TestId,
    nameEN: Option[String],
    namePL: String)

  case class TestResult(
    result: Double,
    testId: TestId,
    userId: UserId)

  case class Title(
    id: TitleId,
    name: String)

  /**
   * An absent price is None rather than zero. The row is keyed by the pair of registrationId and
   * tokenTypeId.
   */
  case class TokenPrice(
    price: Option[Double],
    registrationId: RegistrationId,
    tokenTypeId: TokenTypeId)

  case class TokenType(
    descriptionPL: String,
    id: TokenTypeId,
    isActive: Boolean)

  /**
   * Titles are referenced by TitleId, so displaying a full name needs a separate Title lookup for
   * each of the two optional fields.
   */
  case class User(
    firstName: String,
    id: UserId,
    lastName: String,
    sex: UserSex,
    titleAfter: Option[TitleId],
    titleBefore: Option[TitleId])

  case class ApiToken(
    token: String,
    userId: UserId)

  /**
   * Start and end times are each split into an hour field and a minute field, so comparisons must
   * combine them. For example, 9 and 30 against 11 and 0 gives 9*60+30=570 against 11*60+0=660
   * minutes.
   */
  case class WeeklyMeetingOption(
    day: WeeklyMeetingOptionDay,
    hourBegin: Int,
    hourEnd: Int,
    id: WeeklyMeetingOptionId,
    minuteBegin: Int,
    minuteEnd: Int)
}
