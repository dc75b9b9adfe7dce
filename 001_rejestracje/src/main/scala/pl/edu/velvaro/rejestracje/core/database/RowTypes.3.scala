package pl.edu.velvaro.rejestracje.core.database

import org.joda.time.DateTime
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

/**
 * Contains case classes representing whole rows of corresponding tables.
 */
object RowTypes {

  /**
   * quantity is a Double, so summed credits carry binary rounding (0.1 + 0.2 gives
   * 0.30000000000000004); compare totals with a tolerance.
   */
  case class CourseCredits(
    courseId: CourseId,
    creditsTypeId: CreditsTypeId,
    programmeId: Option[ProgrammeId],
    quantity: Double,
    termFrom: TermId,
    termTo: Option[TermId]
  )

  case class CourseEdition(
    courseId: CourseId,
    notesEN: Option[String],
    notesPL: Option[String],
    reportTypeId: ReportTypeId,
    termId: TermId
  )

  /**
   * Like every row here, equality covers all fields, so two identical rows collapse into one in a
   * Set or as Map keys.
   */
  case class CourseInRegistration(
    courseId: CourseId,
    fromDate: Option[DateTime],
    lowerLimit: Option[Int],
    registrationId: RegistrationId,
    status: CourseInRegistrationStatus,
    termId: TermId,
    testId: Option[TestId]
  )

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
    userId: UserId
  )

  case class CourseStudent(
    courseId: CourseId,
    registrationStatus: CourseStudentRegistrationStatus,
    termId: TermId,
    userId: UserId
  )

  case class CourseUnit(
    classTypeId: ClassTypeId,
    courseId: CourseId,
    hourCount: Option[Int],
    id: CourseUnitId,
    termId: TermId
  )

  case class CourseUnitTokens(
    count: Int,
    courseUnitId: CourseUnitId,
    tokenTypeId: TokenTypeId
  )

  /**
   * descriptionPL is required while descriptionEN may be absent, so only the Polish text is
   * guaranteed.
   */
  case class CoursesGroup(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: CoursesGroupId,
    isVisible: Boolean
  )

  case class CoursesGroupElement(
    courseId: CourseId,
    coursesGroupId: CoursesGroupId,
    termFrom: TermId,
    termTo: Option[TermId]
  )

  case class Employee(
    id: EmployeeId,
    userId: UserId
  )

}
