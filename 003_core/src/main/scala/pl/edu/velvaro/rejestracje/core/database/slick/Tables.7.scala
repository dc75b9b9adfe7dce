package pl.edu.velvaro.rejestracje.core.database.slick

import pl.edu.velvaro.rejestracje.core.database.RowTypes
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.EnumeratedColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.OtherColumnTypes
//noinspection ScalaStyle
trait Tables extends ExamTables {
  // The self-type supplies the mappings for RegistrationId, the enumerated types and Joda DateTime
  // and Duration; without those traits mixed in, the column definitions below do not compile.
  this: DatabaseProfile with OtherColumnTypes with EnumeratedColumnTypes =>
  import profile.api._

  //DZ_REJESTRACJE_ZETONOWE
  class Registrations(tag: Tag) extends Table[RowTypes.Registration](tag, "DZ_REJESTRACJE_ZETONOWE") {
    val descriptionEN = column[Option[String]]("opis_ang")
    val descriptionPL = column[Option[String]]("opis")
    val id = column[RegistrationId]("kod")
    val isLinkMandatory = column[Boolean]("czy_podpiecia_wymagane")
    val messageEN = column[Option[String]]("komunikat_ang")
    val messagePL = column[Option[String]]("komunikat")
    val shortDescriptionPL = column[Option[String]]("krotki_opis")
    val status = column[RegistrationStatus]("status")
    val facultyId = column[FacultyId]("jed_org_kod")
    val registrationType = column[RegistrationType]("rodzaj")

    /**
     * Tuple order must match the field order of RowTypes.Registration, because tupled and unapply
     * map by position. Four columns are Option[String], so swapping them still compiles but
     * silently mixes the data.
     */
    def * =
      (
        descriptionEN,
        descriptionPL,
        id,
        isLinkMandatory,
        messageEN,
        messagePL,
        shortDescriptionPL,
        status,
        facultyId,
        registrationType
      ) <>
        (RowTypes.Registration.tupled, RowTypes.Registration.unapply)
  }

  //DZ_TURY_REJESTRACJI_ZETONOWYCH
  class RegistrationRounds(tag: Tag) extends Table[RowTypes.RegistrationRound](tag, "DZ_TURY_REJESTRACJI_ZETONOWYCH") {
    val dateFrom = column[org.joda.time.DateTime]("data_od")
    val dateTo = column[org.joda.time.DateTime]("data_do")
    val firstRoundCalibration = column[Option[Long]]("skala_pierwszej_tury")
    val hasPriorities = column[Option[Boolean]]("czy_priorytety")
    val id = column[RegistrationRoundId]("id")
    val isDedicated = column[Boolean]("czy_dedykowane")
    val isExchange = column[Boolean]("czy_gielda")
    val isOnlyEntitled = column[Boolean]("czy_tylko_uprawnieni")
    val microBreakLength = column[Option[org.joda.time.Duration]]("mikroprzerwa_dlugosc")
    val microRoundLength = column[Option[org.joda.time.Duration]]("mikrotura_dlugosc")
    val nameEN = column[Option[String]]("nazwa_ang")
    /**
     * Unlike nameEN this column is not optional, so a NULL read from the database makes Slick
     * throw instead of giving None.
     */
    val namePL = column[String]("nazwa")
    val preferencesLimit = column[Option[Int]]("liczba_wyb")
    val registrationId = column[RegistrationId]("rej_kod")

    /**
     * Same positional rule as Registrations. A Scala 2 tuple holds at most 22 elements, so this
     * projection has room for eight more columns.
     */
    def * =
      (
        dateFrom,
        dateTo,
        firstRoundCalibration,
        hasPriorities,
        id,
        isDedicated,
        isExchange,
        isOnlyEntitled,
        microBreakLength,
        microRoundLength,
        nameEN,
        namePL,
        preferencesLimit,
        registrationId
      ) <>
        (RowTypes.RegistrationRound.tupled, RowTypes.RegistrationRound.unapply)
  }

  //DZ_ZETONY_TUR
  class RegistrationRoundsTokens(tag: Tag)
    extends Table[RowTypes.RegistrationRoundTokens](tag, "DZ_ZETONY_TUR") {
    val count = column[Int]("liczba")
    val registrationRoundId = column[RegistrationRoundId]("tura_id")
    val tokenTypeId = column[TokenTypeId]("tzet_kod")

    def * =
      (
        count,
        registrationRoundId,
        tokenTypeId
      ) <>
        (RowTypes.RegistrationRoundTokens.tupled, RowTypes.RegistrationRoundTokens.unapply)
  }

  //DZ_TYPY_PROTOKOLOW
  class ReportTypes(tag: Tag) extends Table[RowTypes.ReportType](tag, "DZ_TYPY_PROTOKOLOW") {
    /**
     * The English text column here is "description", not "opis_ang" as in Registrations.
     */
    val descriptionEN = column[Option[String]]("description")
    val descriptionPL = column[String]("opis")
    val id = column[ReportTypeId]("kod")

    def * =
      (
        descriptionEN,
        descriptionPL,
        id
      ) <>
        (RowTypes.ReportType.tupled, RowTypes.ReportType.unapply)
  }

  //DZ_SALE
  class Rooms(tag: Tag) extends Table[RowTypes.Room](tag, "DZ_SALE") {
    val buildingId = column[BuildingId]("bud_kod")
    val id = column[RoomId]("id")
    val number = column[String]("numer")

    def * =
      (
        buildingId,
        id,
        number
      ) <>
        (RowTypes.Room.tupled, RowTypes.Room.unapply)
  }

  //DZ_ETAPY
  class Stages(tag: Tag) extends Table[RowTypes.Stage](tag, "DZ_ETAPY") {
    /**
     * The English column is named "description" here too, matching ReportTypes.
     */
    val descriptionEN = column[Option[String]]("description")
    val descriptionPL = column[String]("opis")
    val id = column[StageId]("kod")

    def * =
      (
        descriptionEN,
        descriptionPL,
        id
      ) <>
        (RowTypes.Stage.tupled, RowTypes.Stage.unapply)
  }
}
