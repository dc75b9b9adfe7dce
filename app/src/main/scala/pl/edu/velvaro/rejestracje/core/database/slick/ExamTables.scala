/*
 * Maps ten exam-registration database tables to row case classes using Slick, and exposes one
 * query entry point per table. Each table class declares typed columns and a `*` projection that
 * turns a tuple of those columns into its row type via `tupled`/`unapply`, and back again on
 * insert or update. The position of each tuple element in `*` must match the case class's
 * parameter order, whatever order the columns are declared in. Custom types such as the IDs,
 * enums, `DateTime` and `Duration` each need an implicit Slick column type in scope here.
 */
package pl.edu.velvaro.rejestracje.core.database.slick

import com.github.nscala_time.time.Imports.{DateTime, Duration}
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

trait ExamTables {
  // The self-type means this trait can only be mixed into something that also extends
  // `ColumnTypes` and `DatabaseProfile`; the `profile` whose API is imported below comes from that
  // combination.
  this: ColumnTypes with DatabaseProfile =>

  import profile.api._

  /**
   * `lazy` defers building each `TableQuery` until first use, so it does not depend on the
   * initialization order of the mixed-in traits that supply `profile`.
   */
  lazy val exams = TableQuery[Exams]
  lazy val examConditions = TableQuery[ExamConditions]
  lazy val examEnrollments = TableQuery[ExamEnrollments]
  lazy val examGroups = TableQuery[ExamGroups]
  lazy val examiners = TableQuery[Examiners]
  lazy val examinationSessions = TableQuery[ExaminationSessions]
  lazy val grades = TableQuery[Grades]
  lazy val gradeValues = TableQuery[GradeValues]
  lazy val reports = TableQuery[Reports]
  lazy val reportSessions = TableQuery[ReportSessions]

  /**
   * The twenty columns map one-to-one onto `Exam`. Growing it past Scala's 22-element tuple limit
   * would break the `tupled`/`unapply` mapping.
   */
  class Exams(tag: Tag) extends Table[Exam](tag, "DZ_EGZAMINY") {
    val courseId = column[CourseId]("prz_kod")
    val descriptionPL = column[Option[String]]("opis")
    val examinationSessionId = column[Option[ExaminationSessionId]]("ses_egz_kod")
    val exchangeUntil = column[Option[DateTime]]("gielda_do")
    val firstRoundCalibration = column[Option[Long]]("skala_pierwszej_tury")
    val hasPriorities = column[Boolean]("czy_priorytety")
    val hasVisibleExaminers = column[Boolean]("czy_pokazywac_prow")
    val id = column[ExamId]("id")
    val microBreakLength = column[Option[Duration]]("mikroprzerwa_dlugosc")
    val microRoundLength = column[Option[Duration]]("mikrotura_dlugosc")
    val namePL = column[String]("nazwa")
    val preferencesLimit = column[Option[Int]]("limit_preferencji")
    val registerUntil = column[Option[DateTime]]("zarej_do")
    val registrationEnd = column[Option[DateTime]]("zapisy_do")
    val registrationStart = column[Option[DateTime]]("zapisy_od")
    /**
     * Together with `reportSessionNo`, this identifies a row in the shape of `ReportSessions` (a
     * report id plus a number). Both are optional, so an exam may have no linked report session.
     */
    val reportSessionId = column[Option[ReportId]]("term_prot_id")
    val reportSessionNo = column[Option[ReportSessionNo]]("term_prot_nr")
    val termId = column[TermId]("cdyd_kod")
    val unregisterUntil = column[Option[DateTime]]("wyrej_do")
    /**
     * Declared and projected last, apart from the otherwise alphabetical order, so it must also be
     * `Exam`'s last parameter.
     */
    val limitToGroups = column[Boolean]("czy_ograniczac_do_grup")

    override def * = (
      courseId,
      descriptionPL,
      examinationSessionId,
      exchangeUntil,
      firstRoundCalibration,
      hasPriorities,
      hasVisibleExaminers,
      id,
      microBreakLength,
      microRoundLength,
      namePL,
      preferencesLimit,
      registerUntil,
      registrationEnd,
      registrationStart,
      reportSessionId,
      reportSessionNo,
      termId,
      unregisterUntil,
      limitToGroups
    ) <> (Exam.tupled, Exam.unapply)
  }

  /**
   * Links an exam to a report. The optional grade type and order have the same types and column
   * names as the key fields of `GradeValues`.
   */
  class ExamConditions(tag: Tag) extends Table[ExamCondition](tag, "DZ_EGZAMINY_WARUNKI") {
    val examId = column[ExamId]("egz_id")
    val examReportId = column[ReportId]("prot_id")
    val gradeOrder = column[Option[GradeOrder]]("wart_oc_kolejnosc")
    val gradeTypeId = column[Option[GradeTypeId]]("toc_kod")

    override def * = (
      examId,
      examReportId,
      gradeOrder,
      gradeTypeId
    ) <> (ExamCondition.tupled, ExamCondition.unapply)
  }

  /**
   * Each row places one user in an exam group and a slot number within it. Course and term are
   * stored alongside the exam id.
   */
  class ExamEnrollments(tag: Tag) extends Table[ExamEnrollment](tag, "DZ_ZAPISY_NA_EGZAMINY") {
    val courseId = column[CourseId]("prz_kod")
    val examGroupNo = column[ExamGroupNo]("grp_egz_nr")
    val examId = column[ExamId]("egz_id")
    val examSlotNo = column[ExamSlotNo]("numer_slotu")
    val termId = column[TermId]("cdyd_kod")
    val userId = column[UserId]("os_id")

    override def * = (
      courseId,
      examGroupNo,
      examId,
      examSlotNo,
      termId,
      userId
    ) <> (ExamEnrollment.tupled, ExamEnrollment.unapply)
  }

  /**
   * Has no id column. Other tables refer to a group by `examId` together with its `number` (their
   * `examGroupNo`).
   */
  class ExamGroups(tag: Tag) extends Table[ExamGroup](tag, "DZ_GRUPY_EGZAMINACYJNE") {
    val capacity = column[Int]("limit_studentow")
    val dateEnd = column[DateTime]("data_do")
    val dateStart = column[DateTime]("data_od")
    val examId = column[ExamId]("egz_id")
    val number = column[ExamGroupNo]("nr")
    val registerUntil = column[Option[DateTime]]("zarej_do")
    val registrationStart = column[Option[DateTime]]("zapisy_od")
    val roomId = column[RoomId]("sl_id")
    /**
     * Slot count for the group, alongside `capacity`. Enrollments carry an `examSlotNo`, but
     * nothing here checks it against this count.
     */
    val slotsCount = column[Int]("liczba_slotow")
    val unregisterUntil = column[Option[DateTime]]("wyrej_do")

    override def * = (
      capacity,
      dateEnd,
      dateStart,
      examId,
      number,
      registerUntil,
      registrationStart,
      roomId,
      slotsCount,
      unregisterUntil
    ) <> (ExamGroup.tupled, ExamGroup.unapply)
  }

  /**
   * Pure link rows: one per employee assigned to a given exam group.
   */
  class Examiners(tag: Tag) extends Table[Examiner](tag, "DZ_PROWADZACY_EGZAMINY") {
    val examId = column[ExamId]("egz_id")
    val examGroupNo = column[ExamGroupNo]("grp_egz_nr")
    val employeeId = column[EmployeeId]("prac_id")

    override def * = (
      examId,
      examGroupNo,
      employeeId
    ) <> (Examiner.tupled, Examiner.unapply)
  }

  /**
   * The session's key is the `kod` column. The status, registration model and exam type use
   * enumerated types, so each needs its own column mapping.
   */
  class ExaminationSessions(tag: Tag) extends Table[ExaminationSession](tag, "DZ_SESJE_EGZAMINACYJNE") {
    val descriptionPL = column[Option[String]]("opis")
    val facultyId = column[FacultyId]("jed_org_kod")
    val id = column[ExaminationSessionId]("kod")
    val name = column[String]("nazwa")
    val status = column[ExaminationSessionStatus]("stan")
    val registrationModel = column[RegistrationModel]("model_rejestracji")
    val sessionExamType = column[ExamType]("typ_egzaminu")

    override def * = (
      descriptionPL,
      facultyId,
      id,
      name,
      status,
      registrationModel,
      sessionExamType
    ) <> (ExaminationSession.tupled, ExaminationSession.unapply)
  }

  /**
   * A grade is stored per user and per report session (report id plus session number). The type
   * and order are both optional, allowing a row without a grade value.
   */
  class Grades(tag: Tag) extends Table[Grade](tag, "DZ_OCENY") {
    val gradeTypeId = column[Option[GradeTypeId]]("toc_kod")
    val gradeOrder = column[Option[GradeOrder]]("wart_oc_kolejnosc")
    val reportId = column[ReportId]("prot_id")
    val reportSessionNo = column[ReportSessionNo]("term_prot_nr")
    val userId = column[UserId]("os_id")

    override def * = (
      gradeTypeId,
      gradeOrder,
      reportId,
      reportSessionNo,
      userId
    ) <> (Grade.tupled, Grade.unapply)
  }

  /**
   * Each grade value is identified by grade type plus order. The Polish description is required
   * and the English one optional; `isPassing` marks whether the value counts as a pass.
   */
  class GradeValues(tag: Tag) extends Table[GradeValue](tag, "DZ_WARTOSCI_OCEN") {
    val descriptionEN = column[Option[String]]("description")
    val descriptionPL = column[String]("opis")
    val gradeOrder = column[GradeOrder]("kolejnosc")
    val gradeTypeId = column[GradeTypeId]("toc_kod")
    val isPassing = column[Boolean]("czy_zal")

    override def * = (
      descriptionEN,
      descriptionPL,
      gradeOrder,
      gradeTypeId,
      isPassing
    ) <> (GradeValue.tupled, GradeValue.unapply)
  }

  /**
   * Course and term are required, while the course unit link is optional.
   */
  class Reports(tag: Tag) extends Table[Report](tag, "DZ_PROTOKOLY") {
    val courseId = column[CourseId]("prz_kod")
    val courseUnitId = column[Option[CourseUnitId]]("zaj_cyk_id")
    val id = column[ReportId]("id")
    val reportTypeId = column[ReportTypeId]("tpro_kod")
    val termId = column[TermId]("cdyd_kod")

    override def * = (
      courseId,
      courseUnitId,
      id,
      reportTypeId,
      termId
    ) <> (Report.tupled, Report.unapply)
  }

  /**
   * Only a report id and a number; `Exams` and `Grades` refer to a report session by this pair.
   */
  class ReportSessions(tag: Tag) extends Table[ReportSession](tag, "DZ_TERMINY_PROTOKOLOW") {
    val number = column[ReportSessionNo]("nr")
    val reportId = column[ReportId]("prot_id")

    override def * = (
      number,
      reportId
    ) <> (ReportSession.tupled, ReportSession.unapply)
  }

}
