package pl.edu.velvaro.rejestracje.core.database.slick

import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.{
  EnumeratedColumnTypes,
  OtherColumnTypes
}
import pl.edu.velvaro.rejestracje.core.datatypes.CustomColumnTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes.CourseStudentRegistrationStatus
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

private[slick] trait Tables extends ExamTables {
  // The self-type forces any concrete object to mix in a profile and the column-type traits, which
  // supply the implicit mappings that columns such as column[CourseId] need.
  this: DatabaseProfile with EnumeratedColumnTypes with OtherColumnTypes =>
  import profile.api._

  /**
   * Quoted strings must match the schema's table and column names; the Scala val names can change
   * freely.
   */
  class CoursesStudents(tag: Tag)
      extends Table[CourseStudent](tag, "DZ_ZALICZENIA_PRZEDMIOTOW") {

    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    val registrationStatus: Rep[CourseStudentRegistrationStatus] =
      column[CourseStudentRegistrationStatus]("status_rej")
    val termId: Rep[TermId] = column[TermId]("cdyd_kod")
    val userId: Rep[UserId] = column[UserId]("os_id")

    /**
     * The tuple is matched to CourseStudent by position through tupled and unapply, so its order
     * must follow the case class parameters; swapping two same-typed fields compiles but misreads
     * columns.
     */
    override def * =
      (courseId, registrationStatus, termId, userId)
        .<>(CourseStudent.tupled, CourseStudent.unapply)
  }

  class CourseUnits(tag: Tag)
      extends Table[CourseUnit](tag, "DZ_ZAJECIA_CYKLI") {

    val classTypeId: Rep[ClassTypeId] = column[ClassTypeId]("tzaj_kod")
    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    val hourCount: Rep[Option[Int]] = column[Option[Int]]("liczba_godz")
    val id: Rep[CourseUnitId] = column[CourseUnitId]("id")
    val termId: Rep[TermId] = column[TermId]("cdyd_kod")

    override def * =
      (classTypeId, courseId, hourCount, id, termId)
        .<>(CourseUnit.tupled, CourseUnit.unapply)
  }

  class CourseUnitsTokens(tag: Tag)
      extends Table[CourseUnitTokens](tag, "DZ_ZETONY_ZAJEC") {

    val count: Rep[Int] = column[Int]("liczba")
    val courseUnitId: Rep[CourseUnitId] = column[CourseUnitId]("zaj_cyk_id")
    val tokenTypeId: Rep[TokenTypeId] = column[TokenTypeId]("tzet_kod")

    override def * =
      (count, courseUnitId, tokenTypeId)
        .<>(CourseUnitTokens.tupled, CourseUnitTokens.unapply)
  }

  class CoursesGroups(tag: Tag)
      extends Table[CoursesGroup](tag, "DZ_GRUPY_PRZEDMIOTOW") {

    val descriptionEN: Rep[Option[String]] = column[Option[String]]("description")
    /**
     * Unlike descriptionEN this is not an Option, so a NULL in opis fails when the row is read.
     */
    val descriptionPL: Rep[String] = column[String]("opis")
    val id: Rep[CoursesGroupId] = column[CoursesGroupId]("kod")
    val isVisible: Rep[Boolean] = column[Boolean]("czy_wyswietlac")
    val facultyId: Rep[FacultyId] = column[FacultyId]("jed_org_kod")

    override def * =
      (descriptionEN, descriptionPL, id, isVisible, facultyId)
        .<>(CoursesGroup.tupled, CoursesGroup.unapply)
  }

  class CoursesGroupsElements(tag: Tag)
      extends Table[CoursesGroupElement](tag, "DZ_ELEM_GRUP_PRZEDMIOTOW") {

    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    val coursesGroupId: Rep[CoursesGroupId] =
      column[CoursesGroupId]("grprz_kod")
    val termFrom: Rep[TermId] = column[TermId]("cdyd_pocz")
    /**
     * A NULL cdyd_kon reads as None; termFrom has no such fallback.
     */
    val termTo: Rep[Option[TermId]] = column[Option[TermId]]("cdyd_kon")

    override def * =
      (courseId, coursesGroupId, termFrom, termTo)
        .<>(CoursesGroupElement.tupled, CoursesGroupElement.unapply)
  }

}
