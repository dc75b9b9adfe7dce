package pl.edu.velvaro.rejestracje.core.database.slick

import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.EnumeratedColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.OtherColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

trait Tables extends ExamTables {
  // The self-type supplies the profile and the implicit column mappers that column[UserId],
  // column[UserSex] and the other custom types need.
  self: DatabaseProfile with EnumeratedColumnTypes with OtherColumnTypes =>
  import profile.api._

  class Users(tag: Tag) extends Table[User](tag, "DZ_OSOBY") {
    val firstName = column[String]("imie")
    val id = column[UserId]("id")
    val lastName = column[String]("nazwisko")
    val sex = column[UserSex]("plec")
    val titleAfter = column[Option[TitleId]]("tytul_po")
    val titleBefore = column[Option[TitleId]]("tytul_przed")

    /**
     * The tuple must follow the parameter order of User, because tupled and unapply map by
     * position. Swapping two String columns here would still compile but fill the wrong fields.
     */
    def * = (
      firstName,
      id,
      lastName,
      sex,
      titleAfter,
      titleBefore
    ) <> (User.tupled, User.unapply)
  }

  class ApiTokens(tag: Tag) extends Table[ApiToken](tag, "API_TOKENY_REJESTRACJI") {
    val token = column[String]("token")
    val userId = column[UserId]("os_id")

    def * = (
      token,
      userId
    ) <> (ApiToken.tupled, ApiToken.unapply)
  }

  class WeeklyMeetingOptions(tag: Tag) extends Table[WeeklyMeetingOption](tag, "DZ_TERMINY") {
    /**
     * A NULL day reads as None.
     */
    val day = column[Option[WeeklyMeetingOptionDay]]("dzien_tygodnia")
    val hourBegin = column[Int]("godzina_poczatku")
    val hourEnd = column[Int]("godzina_konca")
    val id = column[WeeklyMeetingOptionId]("id")
    val minuteBegin = column[Int]("minuta_poczatku")
    val minuteEnd = column[Int]("minuta_konca")

    /**
     * Four Int columns sit side by side here, so putting them in the wrong order would compile and
     * silently swap hours with minutes.
     */
    def * = (
      day,
      hourBegin,
      hourEnd,
      id,
      minuteBegin,
      minuteEnd
    ) <> (WeeklyMeetingOption.tupled, WeeklyMeetingOption.unapply)
  }

  class ParametersOfWWW(tag: Tag) extends Table[ParameterOfWWW](tag, "DZ_PARAMETRY_WWW") {
    val key = column[String]("atrybut")
    val value = column[String]("wartosc")
    val inst = column[String]("inst_www_kod")

    def * = (
      key,
      value,
      inst
    ) <> (ParameterOfWWW.tupled, ParameterOfWWW.unapply)
  }

  class Administrators(tag: Tag) extends Table[Administrator](tag, "DZ_ADMINISTRATORZY") {
    val id = column[Int]("id")
    val userId = column[UserId]("os_id")
    // stored with the USOS boolean column mapping
    val isSuperAdmin = column[Boolean]("superadmin")
    val inst = column[String]("inst_www_kod")

    def * = (
      id,
      userId,
      isSuperAdmin,
      inst
    ) <> (Administrator.tupled, Administrator.unapply)
  }
}
