package pl.edu.velvaro.rejestracje.core.database

import org.joda.time.DateTime
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

/**
 * Fields in each row type are kept in alphabetical order. Adding or reordering one shifts the
 * positions that positional constructor calls and pattern matches rely on.
 */
object RowTypes {
  case class Address(
    buildingId: Option[BuildingId],
    city: Option[String],
    houseNumber: Option[String],
    placeNumber: Option[String],
    street: Option[String]
  )

  /**
   * tokensSpent and tokenTypeId are always present, while the purchase count and price may be None
   * independently of each other.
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
    userId: UserId
  )

  case class Building(
    id: BuildingId,
    latitude: Option[Double],
    longitude: Option[Double],
    nameEN: Option[String],
    namePL: String
  )

  case class ClassGroup(
    capacity: Option[Int],
    courseUnitId: CourseUnitId,
    descriptionEN: Option[String],
    descriptionPL: Option[String],
    number: ClassGroupNo
  )

  /**
   * Unlike ArchivalTokenRegistration, every token field here is optional, including tokensSpent
   * and tokenTypeId.
   */
  case class ClassGroupParticipant(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    isPaid: Boolean,
    registrationDate: Option[DateTime],
    registrationUserId: Option[UserId],
    tokenTypeId: Option[TokenTypeId],
    tokensPurchased: Option[Int],
    tokensPurchasedPrice: Option[Double],
    tokensSpent: Option[Int],
    userId: UserId
  )

  case class ClassGroupProgrammeStage(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    facultyId: Option[FacultyId],
    programmeId: Option[ProgrammeId],
    sex: Option[UserSex],
    stageId: Option[StageId]
  )

  case class ClassGroupWeeklyMeeting(
    classGroupNo: ClassGroupNo,
    courseUnitId: CourseUnitId,
    frequency: Option[ClassGroupWeeklyMeetingFrequency],
    id: ClassGroupWeeklyMeetingId,
    roomId: Option[RoomId],
    weeklyMeetingOptionId: Option[WeeklyMeetingOptionId]
  )

  case class ClassType(
    descriptionEN: Option[String],
    descriptionPL: String,
    id: ClassTypeId
  )

  /**
   * Only the Polish name is required. Every English text field may be None, as in Building and
   * ClassType.
   */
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
    shortDescriptionPL: Option[String]
  )

}
