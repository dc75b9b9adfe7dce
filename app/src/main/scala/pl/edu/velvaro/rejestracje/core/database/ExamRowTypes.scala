/*
 * Immutable row records for exam registration: exams, their groups, slots and examiners,
 * examination sessions, and the grade reports and grades that exam conditions refer to. Records do
 * not nest; they link through id fields, so an ExamGroup or Examiner belongs to an Exam by examId
 * plus group number. Times use nscala-time's Joda types.
 */
package pl.edu.velvaro.rejestracje.core.database

import com.github.nscala_time.time.Imports._

import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.{ExamType, ExaminationSessionStatus, RegistrationModel}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

object ExamRowTypes {
  /**
   * Most scheduling fields are Option, so an exam row may carry no registration window, deadlines
   * or round settings of its own.
   */
  case class Exam(
      courseId: CourseId,
      descriptionPL: Option[String],
      examinationSessionId: Option[ExaminationSessionId],
      exchangeUntil: Option[DateTime],
      firstRoundCalibration: Option[Long],
      hasPriorities: Boolean,
      hasVisibleExaminers: Boolean,
      id: ExamId,
      microBreakLength: Option[Duration],
      microRoundLength: Option[Duration],
      namePL: String,
      preferencesLimit: Option[Int],
      registerUntil: Option[DateTime],
      registrationEnd: Option[DateTime],
      registrationStart: Option[DateTime],
      reportId: Option[ReportId],
      reportSessionNo: Option[ReportSessionNo],
      termId: TermId,
      unregisterUntil: Option[DateTime],
      limitToGroups: Boolean
  )

  /**
   * Ties an exam to a report, with an optional grade type and order.
   */
  case class ExamCondition(
      examId: ExamId,
      examReportId: ReportId,
      gradeOrder: Option[GradeOrder],
      gradeTypeId: Option[GradeTypeId]
  )

  /**
   * A user's place is fixed by examId, examGroupNo and examSlotNo together; courseId and termId
   * are carried alongside.
   */
  case class ExamEnrollment(
      courseId: CourseId,
      examGroupNo: ExamGroupNo,
      examId: ExamId,
      examSlotNo: ExamSlotNo,
      termId: TermId,
      userId: UserId
  )

  /**
   * Group number is unique only within its examId; capacity and slotsCount are kept as separate
   * counts.
   */
  case class ExamGroup(
      capacity: Int,
      dateEnd: DateTime,
      dateStart: DateTime,
      examId: ExamId,
      number: ExamGroupNo,
      registerUntil: Option[DateTime],
      registrationStart: Option[DateTime],
      roomId: RoomId,
      slotsCount: Int,
      unregisterUntil: Option[DateTime]
  )

  case class ExaminationSession(
      descriptionPL: Option[String],
      facultyId: FacultyId,
      id: ExaminationSessionId,
      name: String,
      status: ExaminationSessionStatus,
      registrationModel: RegistrationModel,
      sessionExamType: ExamType
  )

  case class Examiner(
      examId: ExamId,
      examGroupNo: ExamGroupNo,
      employeeId: EmployeeId
  )

  /**
   * Keyed by reportId, reportSessionNo and userId; both grade fields may be empty, as for a user
   * not yet graded.
   */
  case class Grade(
      gradeTypeId: Option[GradeTypeId],
      gradeOrder: Option[GradeOrder],
      reportId: ReportId,
      reportSessionNo: ReportSessionNo,
      userId: UserId
  )

  case class GradeValue(
      descriptionEN: Option[String],
      descriptionPL: String,
      gradeOrder: GradeOrder,
      gradeTypeId: GradeTypeId,
      isPassing: Boolean
  )

  case class Report(
      courseId: CourseId,
      courseUnitId: Option[CourseUnitId],
      id: ReportId,
      reportTypeId: ReportTypeId,
      termId: TermId
  )

  /**
   * A session number is meaningful only together with its reportId.
   */
  case class ReportSession(
      number: ReportSessionNo,
      reportId: ReportId
  )
}
