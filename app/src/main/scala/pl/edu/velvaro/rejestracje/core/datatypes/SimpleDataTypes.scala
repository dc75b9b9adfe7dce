/*
 * Gives every kind of key its own wrapper type, so ids that share a representation cannot be
 * swapped. A CourseUnitId and a ClassGroupNo both wrap a Long, yet in the (CourseUnitId,
 * ClassGroupNo) pairs of the token computer the compiler rejects them in each other's place.
 * Code-valued keys extend StringAnyVal and numeric keys extend LongAnyVal.
 */
package pl.edu.velvaro.rejestracje.core.datatypes

import pl.edu.velvaro.rejestracje.core.Common.{LongAnyVal, StringAnyVal}

/**
 * Identifiers of the university database, String codes and numeric ids. Slick maps both through
 * MappedTo, and toString prints the bare value.
 */
object SimpleDataTypes {
  /**
   * Keys whose values are codes wrap a String.
   */
  case class BuildingId(value: String) extends StringAnyVal
  case class ClassTypeId(value: String) extends StringAnyVal
  case class CourseId(value: String) extends StringAnyVal
  case class CoursesGroupId(value: String) extends StringAnyVal
  case class CreditsTypeId(value: String) extends StringAnyVal
  case class ExaminationSessionId(value: String) extends StringAnyVal
  case class FacultyId(value: String) extends StringAnyVal
  case class GradeTypeId(value: String) extends StringAnyVal
  case class LanguageId(value: String) extends StringAnyVal
  case class ProgrammeId(value: String) extends StringAnyVal
  case class RegistrationId(value: String) extends StringAnyVal
  case class ReportTypeId(value: String) extends StringAnyVal
  case class StageId(value: String) extends StringAnyVal
  case class TermId(value: String) extends StringAnyVal
  case class TestId(value: String) extends StringAnyVal
  /**
   * Token budgets and course unit costs are matched only on equal TokenTypeIds, as in the budget
   * rows of the token lottery.
   */
  case class TokenTypeId(value: String) extends StringAnyVal

  /**
   * Keys whose values are numbers wrap a Long.
   */
  case class ChangeId(value: Long) extends LongAnyVal
  case class ClassGroupNo(value: Long) extends LongAnyVal
  case class ClassGroupWeeklyMeetingId(value: Long) extends LongAnyVal
  case class CourseUnitId(value: Long) extends LongAnyVal
  case class EmployeeId(value: Long) extends LongAnyVal
  case class ExamGroupNo(value: Long) extends LongAnyVal
  case class ExamId(value: Long) extends LongAnyVal
  case class ExamSlotNo(value: Long) extends LongAnyVal
  case class GradeOrder(value: Long) extends LongAnyVal
  case class ProgrammeStudentId(value: Long) extends LongAnyVal
  case class RegistrationRoundId(value: Long) extends LongAnyVal
  case class ReportId(value: Long) extends LongAnyVal
  case class ReportSessionNo(value: Long) extends LongAnyVal
  case class RoomId(value: Long) extends LongAnyVal
  case class StageStudentId(value: Long) extends LongAnyVal
  case class TitleId(value: Long) extends LongAnyVal
  /**
   * The key of a student throughout the token hooks and queries, where it is the first column of
   * every change-log entry and grouping.
   */
  case class UserId(value: Long) extends LongAnyVal
  case class WeeklyMeetingOptionId(value: Long) extends LongAnyVal
}
