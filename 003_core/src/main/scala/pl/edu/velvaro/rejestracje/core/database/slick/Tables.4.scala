package pl.edu.velvaro.rejestracje.core.database.slick

import org.joda.time.DateTime

import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.{EnumeratedColumnTypes, OtherColumnTypes}
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

//noinspection ScalaStyle
trait Tables extends ExamTables {
  // The self-type supplies the Slick profile and the implicit column mappings for the identifier
  // and enumerated types, so column[CourseId] and similar calls resolve only when this trait is
  // mixed in with both.
  self: DatabaseProfile with EnumeratedColumnTypes with OtherColumnTypes =>

  import profile.api._

  class CourseEditions(tag: Tag)
      extends Table[CourseEdition](tag, "DZ_PRZEDMIOTY_CYKLI") {
    /**
     * This must stay a def: it reads columns declared below, which a val here would see as null
     * during construction.
     */
    def * = (courseId, notesEN, notesPL, reportTypeId, termId) <> (CourseEdition.tupled, CourseEdition.unapply)

    /** Database column prz_kod */
    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    /** Database column notes */
    val notesEN: Rep[Option[String]] = column[Option[String]]("notes")
    /** Database column uwagi */
    val notesPL: Rep[Option[String]] = column[Option[String]]("uwagi")
    /** Database column tpro_kod */
    val reportTypeId: Rep[ReportTypeId] = column[ReportTypeId]("tpro_kod")
    /** Database column cdyd_kod */
    val termId: Rep[TermId] = column[TermId]("cdyd_kod")
  }

  class CoursesInRegistrations(tag: Tag)
  extends Table[CourseInRegistration](tag, "DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ") {
    /**
     * Option columns accept NULL; reading NULL into a non-Option column like status fails.
     */
    def * = (courseId, fromDate, lowerLimit, registrationId, status, termId, testId) <>
      (CourseInRegistration.tupled, CourseInRegistration.unapply)

    /** Database column prz_kod */
    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    /** Database column pocz_data */
    val fromDate: Rep[Option[DateTime]] = column[Option[DateTime]]("pocz_data")
    /** Database column dolny_limit */
    val lowerLimit: Rep[Option[Int]] = column[Option[Int]]("dolny_limit")
    /** Database column rej_kod */
    val registrationId: Rep[RegistrationId] = column[RegistrationId]("rej_kod")
    /** Database column status */
    val status: Rep[CourseInRegistrationStatus] = column[CourseInRegistrationStatus]("status")
    /** Database column cdyd_kod */
    val termId: Rep[TermId] = column[TermId]("cdyd_kod")
    /** Database column tst_kod */
    val testId: Rep[Option[TestId]] = column[Option[TestId]]("tst_kod")
  }

  class CoursesProgrammesStudents(tag: Tag)
  extends Table[CourseProgrammeStudent](tag, "DZ_ZAL_PRZEDM_PRGOS") {
    /**
     * These ten columns follow CourseProgrammeStudent's parameter order, so reordering either side
     * breaks the mapping.
     */
    def * = (courseId, linkDate, linkStageStudentDate, linkStageStudentUserId,
      linkUserId, programmeStudentId, stageStudentId, status, termId, userId) <>
      (CourseProgrammeStudent.tupled, CourseProgrammeStudent.unapply)

    /** Database column prz_kod */
    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    /** Database column podp_data */
    val linkDate: Rep[Option[DateTime]] = column[Option[DateTime]]("podp_data")
    /** Database column podp_etpos_data */
    val linkStageStudentDate: Rep[Option[DateTime]] = column[Option[DateTime]]("podp_etpos_data")
    /** Database column podp_etpos_os_id */
    val linkStageStudentUserId: Rep[Option[UserId]] = column[Option[UserId]]("podp_etpos_os_id")
    /** Database column podp_os_id */
    val linkUserId: Rep[Option[UserId]] = column[Option[UserId]]("podp_os_id")
    /** Database column prgos_id */
    val programmeStudentId: Rep[ProgrammeStudentId] = column[ProgrammeStudentId]("prgos_id")
    /** Database column etpos_id */
    val stageStudentId: Rep[Option[StageStudentId]] = column[Option[StageStudentId]]("etpos_id")
    /** Database column stan */
    val status: Rep[CourseProgrammeStudentStatus] = column[CourseProgrammeStudentStatus]("stan")
    /** Database column cdyd_kod */
    val termId: Rep[TermId] = column[TermId]("cdyd_kod")
    /** Database column os_id */
    val userId: Rep[UserId] = column[UserId]("os_id")
  }
}
