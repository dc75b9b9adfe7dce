package pl.edu.velvaro.rejestracje.core.database.slick

import org.joda.time.DateTime
import slick.lifted.ProvenShape

import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.{EnumeratedColumnTypes, OtherColumnTypes}

trait Tables extends ExamTables {
  // The self-type supplies the profile and the implicit column types; without them, column[...]
  // for the id and enum types below has no mapper to resolve.
  this: DatabaseProfile with EnumeratedColumnTypes with OtherColumnTypes =>

  import profile.api._

  import pl.edu.velvaro.rejestracje.core.database.RowTypes._
  import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
  import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

  /**
   * The string is the table name in the database, and each column string is its column name.
   * Renaming the Scala val changes neither.
   */
  class StagesStudents(tag: Tag) extends Table[StageStudent](tag, "DZ_ETAPY_OSOB") {
    val id = column[StageStudentId]("id")
    val programmeStudentId = column[ProgrammeStudentId]("prgos_id")
    val stageId = column[StageId]("etp_kod")
    val status = column[StageStudentStatus]("status_zaliczenia")

    /**
     * The tuple order must match the field order of StageStudent, because tupled and unapply map
     * by position. The same holds for every projection in this trait.
     */
    def * : ProvenShape[StageStudent] = (id, programmeStudentId, stageId, status) <> (StageStudent.tupled, StageStudent.unapply)
  }

  class StudentsTokens(tag: Tag) extends Table[StudentTokens](tag, "DZ_ZETONY_OSOB") {
    val count = column[Int]("liczba")
    val isCancelled = column[Boolean]("czy_anulowano")
    val limit = column[Int]("limit_zet")
    val tokenTypeId = column[TokenTypeId]("tzet_kod")
    val userId = column[UserId]("os_id")

    def * : ProvenShape[StudentTokens] = (count, isCancelled, limit, tokenTypeId, userId) <> (StudentTokens.tupled, StudentTokens.unapply)
  }

  class Terms(tag: Tag) extends Table[Term](tag, "DZ_CYKLE_DYDAKTYCZNE") {
    val dateFrom = column[DateTime]("data_od")
    val dateTo = column[DateTime]("data_do")
    val descriptionEN = column[Option[String]]("description")
    val descriptionPL = column[String]("opis")
    val id = column[TermId]("kod")
    val order = column[Long]("kolejnosc")

    def * : ProvenShape[Term] = (dateFrom, dateTo, descriptionEN, descriptionPL, id, order) <> (Term.tupled, Term.unapply)
  }

  class Tests(tag: Tag) extends Table[Test](tag, "DZ_TESTY") {
    val id = column[TestId]("kod")
    val nameEN = column[Option[String]]("nazwa_ang")
    val namePL = column[String]("nazwa")

    def * : ProvenShape[Test] = (id, nameEN, namePL) <> (Test.tupled, Test.unapply)
  }

  class TestsResults(tag: Tag) extends Table[TestResult](tag, "DZ_WYNIKI_TESTOW") {
    val result = column[Double]("wynik")
    val testId = column[TestId]("tst_kod")
    val userId = column[UserId]("os_id")

    def * : ProvenShape[TestResult] = (result, testId, userId) <> (TestResult.tupled, TestResult.unapply)
  }

  class Titles(tag: Tag) extends Table[Title](tag, "DZ_TYTULY") {
    val id = column[TitleId]("id")
    val name = column[String]("nazwa")

    def * : ProvenShape[Title] = (id, name) <> (Title.tupled, Title.unapply)
  }

  class TokenPrices(tag: Tag) extends Table[TokenPrice](tag, "DZ_CENY_ZETONOW") {
    /**
     * This column is an Option so that a NULL price reads as None. A non-Option column makes Slick
     * fail when the database returns NULL.
     */
    val price = column[Option[Double]]("cena")
    val registrationId = column[RegistrationId]("rej_kod")
    val tokenTypeId = column[TokenTypeId]("tzet_kod")

    def * : ProvenShape[TokenPrice] = (price, registrationId, tokenTypeId) <> (TokenPrice.tupled, TokenPrice.unapply)
  }

  class TokenTypes(tag: Tag) extends Table[TokenType](tag, "DZ_TYPY_ZETONOW") {
    val descriptionPL = column[String]("opis")
    val id = column[TokenTypeId]("kod")
    val isActive = column[Boolean]("czy_aktywny")

    def * : ProvenShape[TokenType] = (descriptionPL, id, isActive) <> (TokenType.tupled, TokenType.unapply)
  }
}
