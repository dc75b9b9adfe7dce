/*
 * Maps every enumerated data type to a database column holding its native code, so tables and
 * queries can declare columns of those types directly. One generic helper builds each implicit
 * column type from that type's enumerating factory. Mixed into a class with a DatabaseProfile, the
 * implicits are visible wherever that class's profile api is imported.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.columntypes

import scala.reflect.ClassTag

import pl.edu.velvaro.rejestracje.core.database.slick.DatabaseProfile
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._

/**
 * Each enumerated type is stored by its nativeCode, e.g. RegistrationStatus.Active as 'A'.
 */
trait EnumeratedColumnTypes {
  // The self-type gives access to profile, whose api supplies MappedColumnType and the base column
  // type of each native code.
  this: DatabaseProfile =>

  import profile.api._

  /**
   * Reading a code that the factory does not enumerate fails the read.
   */
  protected def enumeratedColumnType[T <: EnumeratedDataType[NT] : ClassTag, NT : BaseColumnType](
    factory: EnumeratingFactory[T, NT]
  ): BaseColumnType[T] =
    // Writing stores nativeCode. Reading searches factory.enumerate in order for the first value
    // whose code equals the stored one, so if two values share a code, the earlier one wins.
    MappedColumnType.base[T, NT](
      _.nativeCode,
      nativeCode => factory.enumerate.find(_.nativeCode == nativeCode)
        .getOrElse(throw new IllegalArgumentException(s"Unknown $factory: $nativeCode"))
    )

  /**
   * Lazy, so each column type is built on first use, after the mixing class can supply profile,
   * rather than while this trait initializes.
   */
  implicit lazy val classGroupWeeklyMeetingFrequencyColumnType: BaseColumnType[ClassGroupWeeklyMeetingFrequency] =
    enumeratedColumnType(ClassGroupWeeklyMeetingFrequency)
  implicit lazy val courseInRegistrationStatusColumnType: BaseColumnType[CourseInRegistrationStatus] =
    enumeratedColumnType(CourseInRegistrationStatus)
  implicit lazy val courseProgrammeStudentStatusColumnType: BaseColumnType[CourseProgrammeStudentStatus] =
    enumeratedColumnType(CourseProgrammeStudentStatus)
  implicit lazy val courseStudentRegistrationStatusColumnType: BaseColumnType[CourseStudentRegistrationStatus] =
    enumeratedColumnType(CourseStudentRegistrationStatus)
  implicit lazy val programmeStudentStatusColumnType: BaseColumnType[ProgrammeStudentStatus] =
    enumeratedColumnType(ProgrammeStudentStatus)
  implicit lazy val registrationStatusColumnType: BaseColumnType[RegistrationStatus] =
    enumeratedColumnType(RegistrationStatus)
  implicit lazy val registrationTypeColumnType: BaseColumnType[RegistrationType] =
    enumeratedColumnType(RegistrationType)
  implicit lazy val stageStudentStatusColumnType: BaseColumnType[StageStudentStatus] =
    enumeratedColumnType(StageStudentStatus)
  implicit lazy val userSexColumnType: BaseColumnType[UserSex] =
    enumeratedColumnType(UserSex)
  implicit lazy val weeklyMeetingOptionDayColumnType: BaseColumnType[WeeklyMeetingOptionDay] =
    enumeratedColumnType(WeeklyMeetingOptionDay)
  implicit lazy val examinationSessionStatusColumnType: BaseColumnType[ExaminationSessionStatus] =
    enumeratedColumnType(ExaminationSessionStatus)
  implicit lazy val registrationModelColumnType: BaseColumnType[RegistrationModel] =
    enumeratedColumnType(RegistrationModel)
  implicit lazy val examTypeColumnType: BaseColumnType[ExamType] =
    enumeratedColumnType(ExamType)
}
