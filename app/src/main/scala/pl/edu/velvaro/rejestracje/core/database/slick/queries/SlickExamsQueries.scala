/*
 * Reads exams with their groups, slots, examiners, enrolments and grades, and writes a student's
 * exam enrolments. Each read runs one query inside logIt and reshapes the rows into maps, sets or
 * sequences. The three writes combine the table change with logChange, reached through the
 * self-type, in one transactional action, so an enrolment change and its change-log rows are
 * stored together or not at all. A student is linked to exams through registeredCoursesStudents,
 * matched on both course and term.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes._
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.ExaminationSessionStatus
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

trait SlickExamsQueries {
  this: SlickOtherQueries with DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>

  import profile.api._

  /**
   * Binds examId as a parameter; the loaders and writes below reuse it as their starting point for
   * one exam.
   */
  protected def examQ(examId: ExamId) = exams.filter(_.id === examId.bind)

  def loadExam(examId: ExamId): Future[Exam] = logIt("loadExam") {
    db.run(examQ(examId).result.head)
  }

  def loadExamConditions(examId: ExamId): Future[Set[ExamCondition]] = logIt("loadExamConditions") {
    db.run(examConditions.filter(_.examId === examId.bind).result).map(_.toSet)
  }

  def loadExamEnrollments(examId: ExamId): Future[Set[ExamEnrollment]] = logIt("loadExamEnrollments") {
    db.run(examEnrollments.filter(_.examId === examId.bind).result).map(_.toSet)
  }

  def loadExamGroups(examId: ExamId): Future[Map[ExamGroupNo, ExamGroup]] = logIt("loadExamGroups") {
    // Keyed by group number, so a repeated number keeps only the last group read.
    db.run(examGroups.filter(_.examId === examId.bind).result).map(_.map(group => group.number -> group).toMap)
  }

  def loadExamGroupsWithRoomAndBuilding(examId: ExamId): Future[Map[ExamGroupNo, (Room, Building)]] =
    logIt("loadExamGroupsWithRoomAndBuilding") {
      // Inner joins drop any group whose room or building row is missing.
      db.run(
        examGroups.filter(_.examId === examId.bind)
          .join(rooms).on(_.roomId === _.id)
          .join(buildings).on(_._2.buildingId === _.id)
          .map { case ((group, room), building) => (group.number, (room, building)) }
          .result
      ).map(_.toMap)
    }

  def loadExaminers(examId: ExamId): Future[Map[ExamGroupNo, Seq[User]]] = logIt("loadExaminers") {
    // Examiners reach their user through the employee row; each group's users keep the order the
    // query returned them in.
    db.run(
      examiners.filter(_.examId === examId.bind)
        .join(employees).on(_.employeeId === _.id)
        .join(users).on(_._2.userId === _.id)
        .map { case ((examiner, _), user) => (examiner.examGroupNo, user) }
        .result
    ).map(_.groupBy(_._1).transformValues(_.map(_._2)))
  }

  def loadAttendeesCount(examId: ExamId): Future[Map[ExamGroupNo, Map[ExamSlotNo, Int]]] = logIt("loadAttendeesCount") {
    // Counts enrolments per group and slot in the database; a slot with no enrolments gets no
    // entry rather than 0.
    db.run(
      examEnrollments.filter(_.examId === examId.bind)
        .groupBy(enrollment => (enrollment.examGroupNo, enrollment.examSlotNo))
        .map { case ((examGroupNo, examSlotNo), rows) => (examGroupNo, examSlotNo, rows.length) }
        .result
    ).map(_.groupBy(_._1).transformValues(_.map { case (_, examSlotNo, count) => examSlotNo -> count }.toMap))
  }

  def loadCourse(examId: ExamId): Future[Course] = logIt("loadCourse") {
    db.run(examQ(examId).join(courses).on(_.courseId === _.id).map(_._2).result.head)
  }

  def loadExamTerm(examId: ExamId): Future[Term] = logIt("loadExamTerm") {
    db.run(examQ(examId).join(terms).on(_.termId === _.id).map(_._2).result.head)
  }

  def loadExaminationSession(examinationSessionId: ExaminationSessionId): Future[ExaminationSession] =
    logIt("loadExaminationSession") {
      db.run(examinationSessions.filter(_.id === examinationSessionId.bind).result.head)
    }

  def loadExamsInActiveExaminationSessions(): Future[Set[ExamId]] = logIt("loadExamsInActiveExaminationSessions") {
    // Ascribed to ExaminationSessionStatus, so bind looks up the column type declared for that
    // type and binds its native code.
    val active: ExaminationSessionStatus = ExaminationSessionStatus.Aktywny
    db.run(
      exams.join(examinationSessions.filter(_.status === active.bind))
        .on(_.examinationSessionId === _.id)
        .map(_._1.id)
        .result
    ).map(_.toSet)
  }

  def loadExamsForReportSession(reportId: ReportId, reportSessionNo: ReportSessionNo): Future[Set[ExamId]] =
    logIt("loadExamsForReportSession") {
      db.run(
        exams.filter(exam => exam.reportSessionId === reportId.bind && exam.reportSessionNo === reportSessionNo.bind)
          .map(_.id)
          .result
      ).map(_.toSet)
    }

  /**
   * Exams of every course edition the user is registered for, matched on both course and term.
   */
  protected def examsOfRegisteredCoursesQ(userId: UserId) =
    registeredCoursesStudents.filter(_.userId === userId.bind)
      .join(exams).on((student, exam) => student.courseId === exam.courseId && student.termId === exam.termId)
      .map(_._2)

  def loadStudentsForExam(examId: ExamId): Future[Set[UserId]] = logIt("loadStudentsForExam") {
    db.run(
      examQ(examId)
        .join(registeredCoursesStudents).on((exam, student) => exam.courseId === student.courseId && exam.termId === student.termId)
        .map(_._2.userId)
        .result
    ).map(_.toSet)
  }

  def loadExamsForStudent(userId: UserId): Future[Set[(Exam, Option[((ExamEnrollment, ExamGroup), Option[(Examiner, User)])])]] =
    logIt("loadExamsForStudent") {
      // The student's own enrolments, each paired with the exam group it names, matched on exam
      // and group number.
      val enrollments = examEnrollments.filter(_.userId === userId.bind)
        .join(examGroups).on((enrollment, group) => enrollment.examId === group.examId && enrollment.examGroupNo === group.number)
      val examinersUsers = examiners
        .join(employees).on(_.employeeId === _.id)
        .join(users).on(_._2.userId === _.id)
        .map { case ((examiner, _), user) => (examiner, user) }
      // Every exam of the student's registered editions is kept, and one without an enrolment
      // comes back with None. An enrolled exam carries its enrolment and group, plus an examiner
      // of that group if there is one. A group with several examiners gives one tuple per
      // examiner.
      db.run(
        examsOfRegisteredCoursesQ(userId)
          .joinLeft(enrollments).on(_.id === _._1.examId)
          .joinLeft(examinersUsers).on { case ((_, enrollment), (examiner, _)) =>
            // enrollment is optional after the first left join, so the condition compares mapped
            // columns. With no enrolment it is null, and no examiner matches.
            enrollment.map(_._2.examId) === examiner.examId && enrollment.map(_._2.number) === examiner.examGroupNo
          }
          .result
      ).map(_.map { case ((exam, enrollment), examiner) => (exam, enrollment.map(_ -> examiner)) }.toSet)
    }

  def loadStudentGradesForExam(userId: UserId, examId: ExamId): Future[Seq[(ExamCondition, Option[GradeValue])]] =
    logIt("loadStudentGradesForExam") {
      val studentGrades = grades.filter(_.userId === userId.bind)
        .join(gradeValues)
        .on((grade, value) => grade.gradeTypeId === value.gradeTypeId && grade.gradeOrder === value.gradeOrder)
      // Each of the exam's conditions is matched to the student's grades by report id. A condition
      // with no grade gives None, and one with several grades gives one row per grade, kept as a
      // Seq.
      db.run(
        examConditions.filter(_.examId === examId.bind)
          .joinLeft(studentGrades).on(_.examReportId === _._1.reportId)
          .map { case (condition, grade) => (condition, grade.map(_._2)) }
          .result
      )
    }

  /* Enrolments; each write adds its change-log rows in the same transaction */

  def registerStudentToExam(userId: UserId, examId: ExamId, examGroupNo: ExamGroupNo, examSlotNo: ExamSlotNo): Future[Ack] =
    logIt("registerStudentToExam") {
      // One timestamp is taken before the action runs, and that is the one written to the change
      // log.
      val now = Clock.realNow()
      val action = for {
        // The exam row supplies course and term for the enrolment; a missing exam fails here,
        // before anything is inserted.
        exam <- examQ(examId).result.head
        _ <- examEnrollments += ExamEnrollment(exam.courseId, examGroupNo, examId, examSlotNo, exam.termId, userId)
        _ <- logChange(examEnrollments.baseTableRow.tableName, "I", now,
          "egz_id" -> examId, "os_id" -> userId, "grp_egz_nr" -> examGroupNo, "numer_slotu" -> examSlotNo)
      } yield Ack
      // transactionally rolls back the insert if logging fails.
      db.run(action.transactionally)
    }

  protected def enrollmentQ(userId: UserId, examId: ExamId, examGroupNo: ExamGroupNo, examSlotNo: ExamSlotNo) =
    examEnrollments.filter { enrollment =>
      enrollment.userId === userId.bind && enrollment.examId === examId.bind &&
        enrollment.examGroupNo === examGroupNo.bind && enrollment.examSlotNo === examSlotNo.bind
    }

  /**
   * Fails when the student holds no such enrolment, so nothing is logged for it.
   */
  protected def changedEnrollment(changed: Int, userId: UserId, examId: ExamId): DBIO[Unit] =
    // A failure inside the transactional action skips the remaining steps and fails the returned
    // future.
    if (changed == 0) DBIO.failed(new NoSuchElementException(s"No enrolment of $userId to exam $examId"))
    else DBIO.successful(())

  def exchangeStudentExamSlot(
    userId: UserId,
    examId: ExamId,
    sourceExamGroupNo: ExamGroupNo,
    sourceExamSlotNo: ExamSlotNo,
    targetExamGroupNo: ExamGroupNo,
    targetExamSlotNo: ExamSlotNo
  ): Future[Ack] = logIt("exchangeStudentExamSlot") {
    val now = Clock.realNow()
    val action = for {
      // Moves the enrolment to the target group and slot; the count of updated rows decides
      // whether the exchange happened.
      changed <- enrollmentQ(userId, examId, sourceExamGroupNo, sourceExamSlotNo)
        .map(enrollment => (enrollment.examGroupNo, enrollment.examSlotNo))
        .update((targetExamGroupNo, targetExamSlotNo))
      _ <- changedEnrollment(changed, userId, examId)
      // The log records the target group and slot, the values after the update.
      _ <- logChange(examEnrollments.baseTableRow.tableName, "U", now,
        "egz_id" -> examId, "os_id" -> userId, "grp_egz_nr" -> targetExamGroupNo, "numer_slotu" -> targetExamSlotNo)
    } yield Ack
    db.run(action.transactionally)
  }

  def unregisterStudentFromExam(userId: UserId, examId: ExamId, examGroupNo: ExamGroupNo, examSlotNo: ExamSlotNo): Future[Ack] =
    logIt("unregisterStudentFromExam") {
      val now = Clock.realNow()
      val action = for {
        // Deletes the matching enrolment; zero deleted rows means no such enrolment existed.
        changed <- enrollmentQ(userId, examId, examGroupNo, examSlotNo).delete
        _ <- changedEnrollment(changed, userId, examId)
        _ <- logChange(examEnrollments.baseTableRow.tableName, "D", now,
          "egz_id" -> examId, "os_id" -> userId, "grp_egz_nr" -> examGroupNo, "numer_slotu" -> examSlotNo)
      } yield Ack
      db.run(action.transactionally)
    }
}
