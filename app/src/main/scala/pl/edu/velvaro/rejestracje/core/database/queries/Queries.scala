package pl.edu.velvaro.rejestracje.core.database.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.{Ack, CourseEditionKey, CourseLink}
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes._
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.RegistrationType
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

/**
 * Every read and write of the university database. A load of one row fails with
 * NoSuchElementException when there is no such row; a write fails when there is nothing to change.
 */
trait Queries {
  /* Exams */

  def loadExam(examId: ExamId): Future[Exam]
  def loadExamConditions(examId: ExamId): Future[Set[ExamCondition]]
  def loadExamEnrollments(examId: ExamId): Future[Set[ExamEnrollment]]
  def loadExamGroups(examId: ExamId): Future[Map[ExamGroupNo, ExamGroup]]
  def loadExamGroupsWithRoomAndBuilding(examId: ExamId): Future[Map[ExamGroupNo, (Room, Building)]]
  /** Users of the examiners of each group, whether or not the exam shows them. */
  def loadExaminers(examId: ExamId): Future[Map[ExamGroupNo, Seq[User]]]
  def loadAttendeesCount(examId: ExamId): Future[Map[ExamGroupNo, Map[ExamSlotNo, Int]]]
  def loadCourse(examId: ExamId): Future[Course]
  def loadExamTerm(examId: ExamId): Future[Term]
  def loadExaminationSession(examinationSessionId: ExaminationSessionId): Future[ExaminationSession]
  def loadExamsInActiveExaminationSessions(): Future[Set[ExamId]]
  def loadExamsForReportSession(reportId: ReportId, reportSessionNo: ReportSessionNo): Future[Set[ExamId]]
  /** Students registered to the exam's course in the exam's term. */
  def loadStudentsForExam(examId: ExamId): Future[Set[UserId]]
  /**
   * Exams of the courses the student is registered to, each with the student's enrolment and its
   * group, and an examiner of that group with the examiner's user (one row per examiner).
   */
  def loadExamsForStudent(userId: UserId): Future[Set[(Exam, Option[((ExamEnrollment, ExamGroup), Option[(Examiner, User)])])]]
  /** Each admission condition of the exam with each grade value the student has in its report. */
  def loadStudentGradesForExam(userId: UserId, examId: ExamId): Future[Seq[(ExamCondition, Option[GradeValue])]]

  def registerStudentToExam(userId: UserId, examId: ExamId, examGroupNo: ExamGroupNo, examSlotNo: ExamSlotNo): Future[Ack]
  def exchangeStudentExamSlot(
    userId: UserId,
    examId: ExamId,
    sourceExamGroupNo: ExamGroupNo,
    sourceExamSlotNo: ExamSlotNo,
    targetExamGroupNo: ExamGroupNo,
    targetExamSlotNo: ExamSlotNo
  ): Future[Ack]
  def unregisterStudentFromExam(userId: UserId, examId: ExamId, examGroupNo: ExamGroupNo, examSlotNo: ExamSlotNo): Future[Ack]

  /* Token registrations: course units are those of the course editions in the registration */

  def loadRegistration(registrationId: RegistrationId): Future[Registration]
  def loadRegistrationMap: Future[Map[RegistrationId, RegistrationType]]
  def loadRegistrationRounds(registrationId: RegistrationId): Future[Set[RegistrationRound]]
  def loadRegistrationRoundTokens(registrationRoundId: RegistrationRoundId): Future[Map[TokenTypeId, Int]]
  def loadCoursesInRegistration(registrationId: RegistrationId): Future[Set[CourseInRegistration]]
  def loadTokenPrices(registrationId: RegistrationId): Future[Map[TokenTypeId, Option[Double]]]
  /** Token type and cost of each course unit. */
  def loadCourseUnit(courseUnitId: CourseUnitId): Future[CourseUnit]
  def loadCourseUnitsTokens(registrationId: RegistrationId): Future[Map[CourseUnitId, (TokenTypeId, Int)]]
  def loadClassGroups(registrationId: RegistrationId): Future[Map[CourseUnitId, Set[ClassGroupNo]]]
  /** None where a class group has no limit. */
  def loadClassGroupsCapacities(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, Option[Int]]]]
  /** Every class group, with 0 where it has no participants. */
  def loadParticipantsCounts(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, Int]]]
  def loadRegisteredStudents(registrationId: RegistrationId): Future[Map[UserId, Map[CourseUnitId, ClassGroupNo]]]
  def loadSpentTokensInRegistration(registrationId: RegistrationId): Future[Map[UserId, Map[TokenTypeId, Int]]]
  def loadTokenTypes(): Future[Map[TokenTypeId, TokenType]]
  /** Each course edition of the registration with its course, term and test. */
  def loadRegistrationCourses(registrationId: RegistrationId): Future[Set[(CourseInRegistration, Course, Term, Option[Test])]]
  /** Visible courses groups holding each course edition of the registration in its term. */
  def loadRegistrationCoursesGroups(registrationId: RegistrationId): Future[Map[CourseEditionKey, Set[CoursesGroup]]]
  /** Each course unit with its class type and its tokens, if it costs any. */
  def loadRegistrationCourseUnits(registrationId: RegistrationId): Future[Set[(CourseUnit, ClassType, Option[CourseUnitTokens])]]
  def loadRegistrationClassGroups(registrationId: RegistrationId): Future[Set[ClassGroup]]
  /** Dedications of the class groups with the faculty, programme and stage each names. */
  def loadClassGroupsDedications(registrationId: RegistrationId): Future[Set[(ClassGroupProgrammeStage, Option[Faculty], Option[Programme], Option[Stage])]]
  /** Lecturers of the class groups as users, with the names of their titles before and after. */
  def loadClassGroupsLecturers(registrationId: RegistrationId): Future[Set[(Lecturer, User, Option[String], Option[String])]]
  def loadClassGroupsWeeklyMeetings(registrationId: RegistrationId): Future[Set[(ClassGroupWeeklyMeeting, Option[Room], Option[Building], Option[Address], Option[WeeklyMeetingOption])]]
  def loadCourseEdition(courseId: CourseId, termId: TermId): Future[(CourseEdition, ReportType, Option[Language])]
  /** Credits of the course valid in the term: between the terms from and to, by their order. */
  def loadCourseCredits(courseId: CourseId, termId: TermId): Future[Set[CourseCredits]]

  /* Students' tokens */

  def loadStudentsTokens(userIds: Set[UserId]): Future[Set[StudentTokens]]
  /** Tokens of archival registrations, less the purchased ones. */
  def loadArchivalTokens(userIds: Set[UserId]): Future[Map[UserId, Map[TokenTypeId, Int]]]
  /** Tokens spent on class groups, counting only paid participations. */
  def loadSpentTokens(userIds: Set[UserId]): Future[Map[UserId, Map[TokenTypeId, Int]]]
  /** Tokens bought, in class groups (paid or not) and in archival registrations. */
  def loadPurchasedTokens(userIds: Set[UserId]): Future[Map[UserId, Map[TokenTypeId, Int]]]
  def loadArchivalTokenRegistrations(userId: UserId): Future[Seq[ArchivalTokenRegistration]]
  /** The student's class groups with their course units and courses, and the registrations holding them. */
  def loadStudentClassGroups(userId: UserId): Future[Seq[(ClassGroupParticipant, CourseUnit, Course, Option[RegistrationId])]]
  /** The programmes a course edition of the student is linked to. */
  def loadCourseLinks(userId: UserId): Future[Map[CourseEditionKey, Set[CourseLink]]]
  /** Each programme of the student with its faculties and the student's stages in it. */
  def loadProgrammesStudents(userId: UserId): Future[Set[(ProgrammeStudent, Programme, Option[Faculty], Option[StageStudent], Option[Stage])]]

  /**
   * Pays with the student's tokens (limit less archival and spent ones); when short, buys the
   * difference if the registration sells the token type and onlyFreeTokens is false, and fails
   * otherwise. Also registers the student to the course and links it to the programme.
   */
  def registerStudentToClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    tokenTypeId: TokenTypeId,
    classCost: Int,
    onlyFreeTokens: Boolean,
    programmeStudentId: Option[ProgrammeStudentId],
    stageStudentId: Option[StageStudentId]
  ): Future[Ack]
  def exchangeStudentBetweenClassGroups(
    userId: UserId,
    sourceCourseUnitId: CourseUnitId,
    sourceClassGroupNo: ClassGroupNo,
    targetCourseUnitId: CourseUnitId,
    targetClassGroupNo: ClassGroupNo,
    targetTokenTypeId: TokenTypeId,
    targetClassCost: Int,
    onlyFreeTokens: Boolean,
    onlyRemoveClassGroupParticipant: Boolean
  ): Future[Ack]
  /**
   * Unless onlyRemoveClassGroupParticipant, a student left in no class group of the course is also
   * withdrawn from the course and its programme links are removed.
   */
  def unregisterStudentFromClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    onlyRemoveClassGroupParticipant: Boolean
  ): Future[Ack]

  /* Other */

  def loadApiToken(token: String): Future[ApiToken]
  def loadFaculty(facultyId: FacultyId): Future[Faculty]
  def loadNumberOfActiveMigrations(): Future[Int]
  /** Whether the user is listed in DZ_ADMINISTRATORZY. */
  def isAdministrator(userId: UserId): Future[Boolean]
}
