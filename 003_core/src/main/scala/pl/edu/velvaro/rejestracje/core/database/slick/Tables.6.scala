package pl.edu.velvaro.rejestracje.core.database.slick
import pl.edu.velvaro.rejestracje.core.database.RowTypes
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._

trait Tables extends ExamTables {
  // The self-type supplies the profile behind the import below and the enumerated column types
  // that ProgrammeStudents.status needs.
  this: DatabaseProfile with columntypes.EnumeratedColumnTypes =>
  import profile.api._

  //scalastyle:off structural.type

  class Employees(tag: Tag) extends Table[RowTypes.Employee](tag, "DZ_PRACOWNICY") {
    val id = column[EmployeeId]("id")
    val userId = column[UserId]("os_id")

    /**
     * The tuple order must match the field order of RowTypes.Employee, because tupled and unapply
     * map by position; every projection here follows this rule.
     */
    def * = (id, userId) <> (RowTypes.Employee.tupled, RowTypes.Employee.unapply)
  }

  class Faculties(tag: Tag) extends Table[RowTypes.Faculty](tag, "DZ_JEDNOSTKI_ORGANIZACYJNE") {
    /**
     * Option reads a NULL English description as None, while the Polish one must be non-null.
     */
    val descriptionEN = column[Option[String]]("opis_ang")
    val descriptionPL = column[String]("opis")
    val id = column[FacultyId]("kod")

    def * = (descriptionEN, descriptionPL, id) <>
      (RowTypes.Faculty.tupled, RowTypes.Faculty.unapply)
  }

  class FacultiesProgrammes(tag: Tag) extends Table[RowTypes.FacultyProgramme](tag, "DZ_JED_ORG_PROGRAMOW") {
    val facultyId = column[FacultyId]("jed_org_kod")
    val programmeId = column[ProgrammeId]("prg_kod")

    def * = (facultyId, programmeId) <>
      (RowTypes.FacultyProgramme.tupled, RowTypes.FacultyProgramme.unapply)
  }

  class Languages(tag: Tag) extends Table[RowTypes.Language](tag, "DZ_JEZYKI") {
    val id = column[LanguageId]("kod")
    val nameEN = column[String]("nazwa_ang")
    val namePL = column[String]("nazwa")

    def * = (id, nameEN, namePL) <>
      (RowTypes.Language.tupled, RowTypes.Language.unapply)
  }

  class Lecturers(tag: Tag) extends Table[RowTypes.Lecturer](tag, "DZ_PROWADZACY_GRUP") {
    val classGroupNo = column[ClassGroupNo]("gr_nr")
    val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
    val employeeId = column[EmployeeId]("prac_id")

    def * = (classGroupNo, courseUnitId, employeeId) <>
      (RowTypes.Lecturer.tupled, RowTypes.Lecturer.unapply)
  }

  class Programmes(tag: Tag) extends Table[RowTypes.Programme](tag, "DZ_PROGRAMY") {

    /**
     * Here the English description is read from column "description", not "opis_ang" as in
     * Faculties.
     */
    val descriptionEN = column[Option[String]]("description")

    val descriptionPL = column[String]("opis")

    val id = column[ProgrammeId]("kod")

    def * = (descriptionEN, descriptionPL, id) <>
      (RowTypes.Programme.tupled, RowTypes.Programme.unapply)
  }

  class ProgrammesStudents(tag: Tag) extends Table[RowTypes.ProgrammeStudent](tag, "DZ_PROGRAMY_OSOB") {
    val id = column[ProgrammeStudentId]("id")
    val programmeId = column[ProgrammeId]("prg_kod")
    /**
     * Mapped through an implicit column type from EnumeratedColumnTypes.
     */
    val status = column[ProgrammeStudentStatus]("status")
    val userId = column[UserId]("os_id")

    def * = (id, programmeId, status, userId) <>
      (RowTypes.ProgrammeStudent.tupled, RowTypes.ProgrammeStudent.unapply)
  }

  //scalastyle:on structural.type
}
