package pl.edu.velvaro.rejestracje.core.database

import org.joda.time.{DateTime, Duration}

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._

/**
 * Each row is a case class, so equality and hashing compare every field, and two rows with the
 * same values are equal.
 */
object RowTypes {
  case class Administrator(
    id: Int,
    userId: UserId,
    isSuperAdmin: Boolean,
    inst: String
  )

  case class Faculty(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: FacultyId
  )

  case class FacultyProgramme(
    facultyId: FacultyId,
    programmeId: ProgrammeId
  )

  case class Language(
    id: LanguageId,
    nameEN: String,
    namePL: String
  )

  case class Lecturer(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    employeeId: EmployeeId
  )

  case class ParameterOfWWW(
    key: String,
    value: String,
    inst: String
  )

  case class Programme(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: ProgrammeId
  )

  case class ProgrammeStudent(
    id: ProgrammeStudentId,
    programmeId: ProgrammeId,
    status: ProgrammeStudentStatus,
    userId: UserId
  )

  /**
   * Every text field here is optional, unlike Faculty and Programme, where the Polish description
   * is always present and only the English one may be missing.
   */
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
    registrationType: RegistrationType
  )

  /**
   * Priorities, calibration, micro-round timing and the preferences limit are each optional on
   * their own, so code reading them must handle None.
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
    registrationId: RegistrationId
  )

  case class RegistrationRoundTokens(
    count: Int,
    registrationRoundId: RegistrationRoundId,
    tokenTypeId: TokenTypeId
  )

  case class ReportType(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: ReportTypeId
  )
}
