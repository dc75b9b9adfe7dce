/*
 * Maps the tables of the registration database onto Slick table classes and exposes one TableQuery
 * per table, from which other code builds queries. Each class gives its table name and typed
 * columns. The id, enumerated and Joda types are converted by implicit mappings that the
 * ColumnTypes self-type brings in. Each class's default projection `*` turns a row into a case
 * class from RowTypes through tupled and unapply, or leaves it as a plain tuple. Nothing here
 * touches the database: callers turn these queries into actions with the profile's API and run
 * them. The trait also extends ExamTables.
 */
package pl.edu.velvaro.rejestracje.core.database.slick

import org.joda.time.{DateTime, Duration}
import slick.lifted.ProvenShape

import pl.edu.velvaro.rejestracje.core.database.RowTypes
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

/**
 * Every member is a lazy val, so each TableQuery is built on first access, once per instance that
 * mixes this in. Declaration order therefore does not matter, even where one member reads another.
 */
//noinspection ScalaStyle
trait Tables extends ExamTables {
  // The self-type supplies the profile behind the import below and the implicit column mappings
  // for the id, enumerated and Joda types.
  this: DatabaseProfile with ColumnTypes =>

  import profile.api._

  /**
   * Each TableQuery only describes a table: callers compose filter, join and map on it, and SQL is
   * produced only when an action built from it is run.
   */
  lazy val administrators = TableQuery[Administrators]
  lazy val tests = TableQuery[Tests]
  lazy val testsResults = TableQuery[TestsResults]

  lazy val addresses = TableQuery[Addresses]
  lazy val archivalTokenRegistrations = TableQuery[ArchivalTokenRegistrations]
  lazy val buildings = TableQuery[Buildings]
  lazy val changeLog = TableQuery[ChangeLog]
  lazy val changeLogValues = TableQuery[ChangeLogValues]
  lazy val classGroups = TableQuery[ClassGroups]
  lazy val classGroupParticipants = TableQuery[ClassGroupParticipants]
  lazy val classGroupsProgrammesStages = TableQuery[ClassGroupsProgrammesStages]
  lazy val classGroupWeeklyMeetings = TableQuery[ClassGroupWeeklyMeetings]
  lazy val classTypes = TableQuery[ClassTypes]
  lazy val courses = TableQuery[Courses]
  lazy val coursesCredits = TableQuery[CoursesCredits]
  lazy val courseEditions = TableQuery[CourseEditions]
  lazy val coursesInRegistrations = TableQuery[CoursesInRegistrations]
  lazy val coursesProgrammesStudents = TableQuery[CoursesProgrammesStudents]
  lazy val coursesStudents = TableQuery[CoursesStudents]
  // Only registered students.
  lazy val registeredCoursesStudents =
    // The explicit type parameter makes the set's element type exactly the column's enumerated
    // type, so the implicit column mapping is found for inSet. It compiles to an SQL IN list of
    // these two values. A row whose status_rej is AcceptedApplication is kept, and a row with any
    // other status is dropped. Being a Query rather than a table, it can take further filters and
    // joins.
    coursesStudents.filter(_.registrationStatus inSet Set[CourseStudentRegistrationStatus](
      CourseStudentRegistrationStatus.AcceptedApplication,
      CourseStudentRegistrationStatus.RegisteredInOtherWay
    ))
  lazy val courseUnits = TableQuery[CourseUnits]
  lazy val courseUnitsTokens = TableQuery[CourseUnitsTokens]
  lazy val coursesGroups = TableQuery[CoursesGroups]
  lazy val coursesGroupsElements = TableQuery[CoursesGroupsElements]
  lazy val employees = TableQuery[Employees]
  lazy val faculties = TableQuery[Faculties]
  lazy val facultiesProgrammes = TableQuery[FacultiesProgrammes]
  lazy val languages = TableQuery[Languages]
  lazy val lecturers = TableQuery[Lecturers]
  lazy val programmes = TableQuery[Programmes]
  lazy val programmesStudents = TableQuery[ProgrammesStudents]
  lazy val registrations = TableQuery[Registrations]
  lazy val registrationRounds = TableQuery[RegistrationRounds]
  lazy val registrationRoundsTokens = TableQuery[RegistrationRoundsTokens]
  lazy val reportTypes = TableQuery[ReportTypes]
  lazy val rooms = TableQuery[Rooms]
  lazy val stages = TableQuery[Stages]
  lazy val stagesStudents = TableQuery[StagesStudents]
  lazy val studentsTokens = TableQuery[StudentsTokens]
  lazy val terms = TableQuery[Terms]
  lazy val titles = TableQuery[Titles]
  lazy val tokenPrices = TableQuery[TokenPrices]
  lazy val tokenTypes = TableQuery[TokenTypes]

  // Utils tables
  lazy val users = TableQuery[Users]
  lazy val apiTokens = TableQuery[ApiTokens]
  lazy val weeklyMeetingOptions = TableQuery[WeeklyMeetingOptions]
  lazy val parametersOfWWW = TableQuery[ParametersOfWWW]
  lazy val migrations = TableQuery[Migrations]

  /**
   * There is no id column, and each address refers to a building only through the optional
   * bud_kod. The tuple in * must follow the field order and types of Address, because tupled and
   * unapply convert by position. Swapping two Option[String] columns would still compile but would
   * put each value in the wrong field.
   */
  class Addresses(tag: Tag) extends Table[Address](tag, "DZ_ADRESY") {
    val buildingId = column[Option[BuildingId]]("bud_kod")
    val city = column[Option[String]]("miasto")
    val houseNumber = column[Option[String]]("nr_domu")
    val placeNumber = column[Option[String]]("nr_lokalu")
    val street = column[Option[String]]("ulica")
    override def * = (
      buildingId, city, houseNumber, placeNumber, street
      ) <> (Address.tupled, Address.unapply)
  }

  class ArchivalTokenRegistrations(tag: Tag)
    extends Table[ArchivalTokenRegistration](tag, "DZ_ARCHIWALNE_REJESTRACJE_ZETONOWE") {

    /**
     * Reading a row fails if a non-Option column such as czy_zaplacone, tzet_kod, zet_wydane or
     * os_id holds SQL NULL, because Slick cannot read NULL into a plain type. The Option columns
     * come back as None instead.
     */
    val courseId = column[Option[CourseId]]("prz_kod")
    val courseNamePL = column[Option[String]]("prz_nazwa")
    val isPaid = column[Boolean]("czy_zaplacone")
    val termId = column[Option[TermId]]("cdyd_kod")
    val tokenTypeId = column[TokenTypeId]("tzet_kod")
    val tokensPurchased = column[Option[Int]]("zet_kupione")
    val tokensPurchasedPrice = column[Option[Double]]("kwota")
    val tokensSpent = column[Int]("zet_wydane")
    val userId = column[UserId]("os_id")

    override def * = (courseId, courseNamePL, isPaid, termId, tokenTypeId,
      tokensPurchased, tokensPurchasedPrice, tokensSpent, userId
      ) <> (ArchivalTokenRegistration.tupled, ArchivalTokenRegistration.unapply)
  }

  /**
   * Latitude and longitude are independent Options, so a building may have either, both or
   * neither. Only the id and the Polish name are required.
   */
  class Buildings(tag: Tag) extends Table[Building](tag, "DZ_BUDYNKI") {
    val id = column[BuildingId]("kod")
    val latitude = column[Option[Double]]("szerokosc_geo")
    val longitude = column[Option[Double]]("dlugosc_geo")
    val nameEN = column[Option[String]]("nazwa_ang")
    val namePL = column[String]("nazwa")
    override def * = (
      id, latitude, longitude, nameEN, namePL
      ) <> (Building.tupled, Building.unapply)
  }

  /**
   * Rows are plain (table name, time, type) tuples with no case class. Because id is not
   * projected, reading through * never returns it. A caller that needs the generated id after an
   * insert has to request it, for example with returning on the id column.
   */
  class ChangeLog(tag: Tag) extends Table[(String, DateTime, String)](tag, "M_CHANGE_LOG") {
    val id = column[ChangeId]("id", O.AutoInc)
    val tableName_ = column[String]("table_name")
    val modTime = column[DateTime]("mod_time")
    val modType = column[String]("mod_type")
    // id is generated by the database, so it is left out of the projection
    override def * = (tableName_, modTime, modType)
  }

  /**
   * Each row stores one field's value for one change, so a change touching three fields gives
   * three rows here. changeId has the same ChangeId type as ChangeLog.id, so the two join on
   * changeId === id. value may be NULL, which reads as None.
   */
  class ChangeLogValues(tag: Tag) extends Table[(ChangeId, String, Option[String])](tag, "M_CHANGE_LOG_VALUES") {
    val changeId = column[ChangeId]("change_id")
    val fieldName = column[String]("field_name")
    val value = column[Option[String]]("value")
    override def * = (changeId, fieldName, value)
  }

  /**
   * A group has no single id column. Other tables refer to it through the pair zaj_cyk_id and
   * gr_nr (participants, lecturers, weekly meetings, programme stages), so joins must match both
   * columns.
   */
  class ClassGroups(tag: Tag) extends Table[ClassGroup](tag, "DZ_GRUPY") {
    val capacity = column[Option[Int]]("limit_miejsc")
    val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
    val descriptionEN = column[Option[String]]("opis_ang")
    val descriptionPL = column[Option[String]]("opis")
    val number = column[ClassGroupNo]("nr")

    override def * = (capacity, courseUnitId, descriptionEN, descriptionPL, number
      ) <> (ClassGroup.tupled, ClassGroup.unapply)
  }

  class ClassGroupParticipants(tag: Tag)
    extends Table[ClassGroupParticipant](tag, "DZ_OSOBY_GRUP") {
    /**
     * `*` is a def declared above the column vals, and it is only called after construction, when
     * those vals are set. A val in this position would capture columns that are still null.
     */
    override def * =
      (classGroupNo, courseUnitId, isPaid, registrationDate,
        registrationUserId, tokenTypeId, tokensPurchased,
        tokensPurchasedPrice, tokensSpent, userId) <>
        (ClassGroupParticipant.tupled, ClassGroupParticipant.unapply)

    val classGroupNo = column[ClassGroupNo]("gr_nr")
    val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
    /**
     * Every token-related column in a participant row is optional, so a participant row can exist
     * with no token data at all.
     */
    val isPaid = column[Option[Boolean]]("czy_zaplacone")
    val registrationDate = column[Option[DateTime]]("rej_data")
    val registrationUserId = column[Option[UserId]]("rej_os_id")
    val tokenTypeId = column[Option[TokenTypeId]]("tzet_kod")
    val tokensPurchased = column[Option[Int]]("zet_kupione")
    val tokensPurchasedPrice = column[Option[Double]]("zet_kupione_cena")
    val tokensSpent = column[Option[Int]]("zet_wydane")
    val userId = column[UserId]("os_id")
  }

  class ClassGroupsProgrammesStages(tag: Tag)
    extends Table[ClassGroupProgrammeStage](tag, "DZ_PRG_ETP_GRUP") {
    /**
     * Like the participants table, this def reads vals declared below it and is only safe because
     * it runs after construction. Faculty, programme, sex and stage are all optional, so a row can
     * carry any subset of them.
     */
    override def * =
      (classGroupNo, courseUnitId, facultyId, programmeId, sex, stageId) <>
        (ClassGroupProgrammeStage.tupled, ClassGroupProgrammeStage.unapply)

    val classGroupNo = column[ClassGroupNo]("gr_nr")
    val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
    val facultyId = column[Option[FacultyId]]("jed_org_kod")
    val programmeId = column[Option[ProgrammeId]]("prg_kod")
    val sex = column[Option[UserSex]]("plec")
    val stageId = column[Option[StageId]]("etp_kod")
  }

  /**
   * Unlike groups, each meeting row has its own id and also names its group through gr_nr and
   * zaj_cyk_id. The room and time-slot references are optional and join to Rooms.id and
   * WeeklyMeetingOptions.id.
   */
  class ClassGroupWeeklyMeetings(tag: Tag)
    extends Table[ClassGroupWeeklyMeeting](tag, "DZ_TERMINY_GRUP") {
    val classGroupNo = column[ClassGroupNo]("gr_nr")
    val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
    val frequency = column[Option[ClassGroupWeeklyMeetingFrequency]]("czestotliwosc")
    val id = column[ClassGroupWeeklyMeetingId]("id")
    val roomId = column[Option[RoomId]]("sl_id")
    val weeklyMeetingOptionId = column[Option[WeeklyMeetingOptionId]]("trm_id")

    override def * = (classGroupNo, courseUnitId, frequency, id, roomId, weeklyMeetingOptionId) <>
      (ClassGroupWeeklyMeeting.tupled, ClassGroupWeeklyMeeting.unapply)
  }

  class ClassTypes(tag: Tag) extends Table[ClassType](tag, "DZ_TYPY_ZAJEC") {
    /**
     * Here the English text sits in a column named description while the Polish text is in opis.
     * ClassTypes, CoursesGroups, Programmes, ReportTypes, Stages and Terms use this naming.
     * Faculties, ClassGroups and Courses use opis_ang instead, so check the column name before
     * adding a query.
     */
    val descriptionEN = column[Option[String]]("description")
    val descriptionPL = column[String]("opis")
    val id = column[ClassTypeId]("kod")

    override def * = (descriptionEN, descriptionPL, id) <> (ClassType.tupled, ClassType.unapply)
  }

  class Courses(tag: Tag) extends Table[Course](tag, "DZ_PRZEDMIOTY") {
    val bibliographyEN = column[Option[String]]("literatura_ang")
    val bibliographyPL = column[Option[String]]("literatura")
    val descriptionEN = column[Option[String]]("opis_ang")
    val descriptionPL = column[Option[String]]("opis")
    val facultyId = column[FacultyId]("jed_org_kod")
    val id = column[CourseId]("kod")
    val languageId = column[Option[LanguageId]]("jzk_kod")
    val nameEN = column[Option[String]]("nazwa_ang")
    val namePL = column[String]("nazwa")
    val shortDescriptionEN = column[Option[String]]("skrocony_opis_ang")
    val shortDescriptionPL = column[Option[String]]("skrocony_opis")

    /**
     * The eleven columns are listed in alphabetical order of their Scala names, which must match
     * the field order of Course. Only facultyId, id and namePL are required.
     */
    override def * = (bibliographyEN, bibliographyPL, descriptionEN, descriptionPL, facultyId, id,
      languageId, nameEN, namePL, shortDescriptionEN, shortDescriptionPL) <> (Course.tupled, Course.unapply)
  }

  /**
   * A credits row covers a span of terms: cdyd_pocz is required and cdyd_kon may be NULL, read as
   * None. prg_kod is also optional, so a row may name no programme. A query for one term has to
   * test both ends and the NULL case.
   */
  class CoursesCredits(tag: Tag) extends Table[CourseCredits](tag, "DZ_PUNKTY_PRZEDMIOTOW") {
    val courseId = column[CourseId]("prz_kod")
    val creditsTypeId = column[CreditsTypeId]("tpkt_kod")
    val programmeId = column[Option[ProgrammeId]]("prg_kod")
    val quantity = column[Double]("ilosc")
    val termFrom = column[TermId]("cdyd_pocz")
    val termTo = column[Option[TermId]]("cdyd_kon")

    override def * = (courseId, creditsTypeId, programmeId, quantity, termFrom, termTo) <>
      (CourseCredits.tupled, CourseCredits.unapply)
  }

  class CourseEditions(tag: Tag)
      extends Table[CourseEdition](tag, "DZ_PRZEDMIOTY_CYKLI") {
    /**
     * Declared before the columns, like ClassGroupParticipants, and safe for the same reason. An
     * edition has no id of its own and reaches Courses and Terms through courseId and termId.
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
     * Links a course in a term to a token registration through rej_kod. tst_kod uses the same
     * TestId type as Tests.id and TestsResults.testId, so finding a student's result for the
     * course's test is a join on that column.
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
     * prgos_id is required but etpos_id is optional, so a row can tie a course to a student's
     * programme without any stage. The link dates and user ids are kept as two separate pairs, one
     * without and one with the etpos prefix.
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

  class CoursesStudents(tag: Tag)
      extends Table[CourseStudent](tag, "DZ_ZALICZENIA_PRZEDMIOTOW") {

    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    /**
     * Read through the implicit enumerated mapping from ColumnTypes. registeredCoursesStudents
     * filters on this column.
     */
    val registrationStatus: Rep[CourseStudentRegistrationStatus] =
      column[CourseStudentRegistrationStatus]("status_rej")
    val termId: Rep[TermId] = column[TermId]("cdyd_kod")
    val userId: Rep[UserId] = column[UserId]("os_id")

    override def * =
      (courseId, registrationStatus, termId, userId)
        .<>(CourseStudent.tupled, CourseStudent.unapply)
  }

  /**
   * A course unit has its own id. Groups, unit tokens, participants and group programme stages all
   * point back to it through zaj_cyk_id.
   */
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

    /**
     * Each row pairs one unit with one token type and a count, so a unit priced in two token types
     * has two rows.
     */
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
    val descriptionPL: Rep[String] = column[String]("opis")
    val id: Rep[CoursesGroupId] = column[CoursesGroupId]("kod")
    val isVisible: Rep[Boolean] = column[Boolean]("czy_wyswietlac")
    /**
     * facultyId can be used in filters and joins but is not in the projection. CoursesGroup values
     * read through * therefore do not carry it, and inserts through * do not write it.
     */
    val facultyId: Rep[FacultyId] = column[FacultyId]("jed_org_kod")

    override def * =
      (descriptionEN, descriptionPL, id, isVisible)
        .<>(CoursesGroup.tupled, CoursesGroup.unapply)
  }

  class CoursesGroupsElements(tag: Tag)
      extends Table[CoursesGroupElement](tag, "DZ_ELEM_GRUP_PRZEDMIOTOW") {

    val courseId: Rep[CourseId] = column[CourseId]("prz_kod")
    val coursesGroupId: Rep[CoursesGroupId] =
      column[CoursesGroupId]("grprz_kod")
    /**
     * Same open-ended term span as CoursesCredits: cdyd_kon may be NULL.
     */
    val termFrom: Rep[TermId] = column[TermId]("cdyd_pocz")
    val termTo: Rep[Option[TermId]] = column[Option[TermId]]("cdyd_kon")

    override def * =
      (courseId, coursesGroupId, termFrom, termTo)
        .<>(CoursesGroupElement.tupled, CoursesGroupElement.unapply)
  }

  //scalastyle:off structural.type

  class Employees(tag: Tag) extends Table[RowTypes.Employee](tag, "DZ_PRACOWNICY") {
    /**
     * Lecturers refer to employees, not users, so finding a lecturer's name goes Lecturers to
     * Employees by employeeId, then to Users by userId.
     */
    val id = column[EmployeeId]("id")
    val userId = column[UserId]("os_id")

    def * = (id, userId) <> (RowTypes.Employee.tupled, RowTypes.Employee.unapply)
  }

  /**
   * Courses, CoursesGroups, Registrations and FacultiesProgrammes refer to a faculty through their
   * jed_org_kod column.
   */
  class Faculties(tag: Tag) extends Table[RowTypes.Faculty](tag, "DZ_JEDNOSTKI_ORGANIZACYJNE") {
    val descriptionEN = column[Option[String]]("opis_ang")
    val descriptionPL = column[String]("opis")
    val id = column[FacultyId]("kod")

    def * = (descriptionEN, descriptionPL, id) <>
      (RowTypes.Faculty.tupled, RowTypes.Faculty.unapply)
  }

  /**
   * A pure link table: a programme attached to two faculties appears in two rows.
   */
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

  /**
   * The group is named by the pair gr_nr and zaj_cyk_id and the lecturer by prac_id, so a group
   * taught by two employees appears twice.
   */
  class Lecturers(tag: Tag) extends Table[RowTypes.Lecturer](tag, "DZ_PROWADZACY_GRUP") {
    val classGroupNo = column[ClassGroupNo]("gr_nr")
    val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
    val employeeId = column[EmployeeId]("prac_id")

    def * = (classGroupNo, courseUnitId, employeeId) <>
      (RowTypes.Lecturer.tupled, RowTypes.Lecturer.unapply)
  }

  class Programmes(tag: Tag) extends Table[RowTypes.Programme](tag, "DZ_PROGRAMY") {

    val descriptionEN = column[Option[String]]("description")

    val descriptionPL = column[String]("opis")

    val id = column[ProgrammeId]("kod")

    def * = (descriptionEN, descriptionPL, id) <>
      (RowTypes.Programme.tupled, RowTypes.Programme.unapply)
  }

  /**
   * This id is what prgos_id in CoursesProgrammesStudents and StagesStudents refers to. userId
   * links the programme record to Users.
   */
  class ProgrammesStudents(tag: Tag) extends Table[RowTypes.ProgrammeStudent](tag, "DZ_PROGRAMY_OSOB") {
    val id = column[ProgrammeStudentId]("id")
    val programmeId = column[ProgrammeId]("prg_kod")
    val status = column[ProgrammeStudentStatus]("status")
    val userId = column[UserId]("os_id")

    def * = (id, programmeId, status, userId) <>
      (RowTypes.ProgrammeStudent.tupled, RowTypes.ProgrammeStudent.unapply)
  }

  //scalastyle:on structural.type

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
     * Unlike most tables here, the order is not alphabetical: facultyId comes after
     * shortDescriptionPL. The tuple must keep the field order of RowTypes.Registration, because
     * the conversion is by position.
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
    /**
     * The dates are required Joda DateTimes and the two lengths are optional Joda Durations. Both
     * rely on implicit column types from ColumnTypes, which decide how a Duration is stored.
     */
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
    val namePL = column[String]("nazwa")
    val preferencesLimit = column[Option[Int]]("liczba_wyb")
    val registrationId = column[RegistrationId]("rej_kod")

    /**
     * Fourteen columns fit within the tuple-size limit of 22 that tupled and unapply allow, and
     * their order must match RowTypes.RegistrationRound.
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
    /**
     * tura_id carries the same RegistrationRoundId type as RegistrationRounds.id, which is the
     * join key for a round's token counts.
     */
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
    /**
     * The building is required for a room, whereas an address may lack one.
     */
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

  class StagesStudents(tag: Tag) extends Table[StageStudent](tag, "DZ_ETAPY_OSOB") {
    /**
     * This id is what etpos_id in CoursesProgrammesStudents refers to.
     */
    val id = column[StageStudentId]("id")
    val programmeStudentId = column[ProgrammeStudentId]("prgos_id")
    val stageId = column[StageId]("etp_kod")
    val status = column[StageStudentStatus]("status_zaliczenia")

    def * : ProvenShape[StageStudent] = (id, programmeStudentId, stageId, status) <> (StageStudent.tupled, StageStudent.unapply)
  }

  class StudentsTokens(tag: Tag) extends Table[StudentTokens](tag, "DZ_ZETONY_OSOB") {
    /**
     * All five columns are non-Option, so every row must have values for the count, limit and
     * cancellation flag.
     */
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
    /**
     * kolejnosc gives a Long that queries can sort terms by, for example with sortBy(_.order).
     */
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
    /**
     * Each row stores one required Double result for one user and test, and joins to Tests on
     * testId.
     */
    val result = column[Double]("wynik")
    val testId = column[TestId]("tst_kod")
    val userId = column[UserId]("os_id")

    def * : ProvenShape[TestResult] = (result, testId, userId) <> (TestResult.tupled, TestResult.unapply)
  }

  class Titles(tag: Tag) extends Table[Title](tag, "DZ_TYTULY") {
    /**
     * Users.titleBefore and titleAfter hold TitleId values that match this id, so showing a full
     * name with titles takes up to two lookups here.
     */
    val id = column[TitleId]("id")
    val name = column[String]("nazwa")

    def * : ProvenShape[Title] = (id, name) <> (Title.tupled, Title.unapply)
  }

  class TokenPrices(tag: Tag) extends Table[TokenPrice](tag, "DZ_CENY_ZETONOW") {
    /**
     * Prices are given per registration and token type. cena may be NULL, which reads as None.
     */
    val price = column[Option[Double]]("cena")
    val registrationId = column[RegistrationId]("rej_kod")
    val tokenTypeId = column[TokenTypeId]("tzet_kod")

    def * : ProvenShape[TokenPrice] = (price, registrationId, tokenTypeId) <> (TokenPrice.tupled, TokenPrice.unapply)
  }

  class TokenTypes(tag: Tag) extends Table[TokenType](tag, "DZ_TYPY_ZETONOW") {
    val descriptionPL = column[String]("opis")
    val id = column[TokenTypeId]("kod")
    /**
     * Only the Polish description is mapped. czy_aktywny is required, so reading fails on a NULL
     * there.
     */
    val isActive = column[Boolean]("czy_aktywny")

    def * : ProvenShape[TokenType] = (descriptionPL, id, isActive) <> (TokenType.tupled, TokenType.unapply)
  }

  class Users(tag: Tag) extends Table[User](tag, "DZ_OSOBY") {
    val firstName = column[String]("imie")
    val id = column[UserId]("id")
    val lastName = column[String]("nazwisko")
    /**
     * sex uses the same UserSex type as ClassGroupsProgrammesStages.sex, so the two can be
     * compared inside one query.
     */
    val sex = column[UserSex]("plec")
    val titleAfter = column[Option[TitleId]]("tytul_po")
    val titleBefore = column[Option[TitleId]]("tytul_przed")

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
    /**
     * A lookup filters on token === value and reads os_id to get the owning user.
     */
    val token = column[String]("token")
    val userId = column[UserId]("os_id")

    def * = (
      token,
      userId
    ) <> (ApiToken.tupled, ApiToken.unapply)
  }

  class WeeklyMeetingOptions(tag: Tag) extends Table[WeeklyMeetingOption](tag, "DZ_TERMINY") {
    /**
     * A time slot is stored as a day plus separate hour and minute Ints. For example, a slot from
     * 10:15 to 11:45 has hourBegin 10, minuteBegin 15, hourEnd 11 and minuteEnd 45. The projection
     * interleaves them as hourBegin, hourEnd, then minuteBegin, minuteEnd, matching the field
     * order of WeeklyMeetingOption.
     */
    val day = column[WeeklyMeetingOptionDay]("dzien_tygodnia")
    val hourBegin = column[Int]("godzina_poczatku")
    val hourEnd = column[Int]("godzina_konca")
    val id = column[WeeklyMeetingOptionId]("id")
    val minuteBegin = column[Int]("minuta_poczatku")
    val minuteEnd = column[Int]("minuta_konca")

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
    /**
     * All three columns are required. Reading one parameter for one inst_www_kod means filtering
     * on both key and inst.
     */
    val key = column[String]("atrybut")
    val value = column[String]("wartosc")
    val inst = column[String]("inst_www_kod")

    def * = (
      key,
      value,
      inst
    ) <> (ParameterOfWWW.tupled, ParameterOfWWW.unapply)
  }

  /**
   * A migration of the database holds a row here from its start until it sets end_time; the service
   * is unavailable while any row has none.
   */
  class Migrations(tag: Tag) extends Table[(Long, DateTime, Option[DateTime])](tag, "M_MIGRATIONS") {
    val id = column[Long]("id", O.AutoInc)
    val startTime = column[DateTime]("start_time")
    val endTime = column[Option[DateTime]]("end_time")

    /**
     * The projection includes the AutoInc id. Slick's ordinary insert skips AutoInc columns, so
     * the Long passed in is ignored and the database assigns it, while forceInsert would write it.
     */
    def * = (id, startTime, endTime)
  }

  class Administrators(tag: Tag) extends Table[Administrator](tag, "DZ_ADMINISTRATORZY") {
    /**
     * This id is a plain Int without AutoInc, so inserts through * write the given value. inst
     * uses the same inst_www_kod column name as ParametersOfWWW.
     */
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
