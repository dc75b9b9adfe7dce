package pl.edu.velvaro.rejestracje.core.database.slick

import slick.{lifted => sl}

import pl.edu.velvaro.rejestracje.core.database.slick.{tables => t}
import pl.edu.velvaro.rejestracje.core.permissions.tables.{AdministratorsDao, administrators => ad}
import pl.edu.velvaro.rejestracje.core.exam.tables.{TestsDao, TestResultsDao, tests => testFn, testsResults => testsResultsFn}
import pl.edu.velvaro.rejestracje.core.utils.UtilsTablesDao
import pl.edu.velvaro.rejestracje.core.utils.tables.{users => usersFn, parametersOfWWW => parametersOfWWWFn}
import pl.edu.velvaro.rejestracje.core.queries.Queries.{registeredCoursesStudents => registeredCoursesStudentsFn}

/**
 * Every member is a lazy val, so each TableQuery is built on first access, once per instance that
 * mixes this in. Declaration order therefore does not matter, even where one member reads another.
 */
trait Tables {

  // Tables defined in the permissions and exam packages.
  lazy val administrators = sl.TableQuery[AdministratorsDao](ad)
  /**
   * The constructor functions are imported under other names. Otherwise `tests` inside this val
   * would resolve to the val itself and recurse into its own initialiser.
   */
  lazy val tests = sl.TableQuery[TestsDao](testFn)
  lazy val testsResults = sl.TableQuery[TestResultsDao](testsResultsFn)

  /**
   * The `t.` prefix plays the same role: it picks the tag constructor and not the val of the same
   * name.
   */
  lazy val addresses = sl.TableQuery[t.AddressesDao](t.addresses)
  lazy val archivalTokenRegistrations =
    sl.TableQuery[t.ArchivalTokenRegistrationsDao](t.archivalTokenRegistrations)
  lazy val buildings = sl.TableQuery[t.BuildingsDao](t.buildings)
  lazy val changeLog = sl.TableQuery[t.ChangeLogDao](t.changeLog)
  lazy val changeLogValues = sl.TableQuery[t.ChangeLogValuesDao](t.changeLogValues)
  lazy val classGroups = sl.TableQuery[t.ClassGroupsDao](t.classGroups)
  lazy val classGroupParticipants =
    sl.TableQuery[t.ClassGroupParticipantsDao](t.classGroupParticipants)
  lazy val classGroupsProgrammesStages =
    sl.TableQuery[t.ClassGroupsProgrammesStagesDao](t.classGroupsProgrammesStages)
  lazy val classGroupWeeklyMeetings =
    sl.TableQuery[t.ClassGroupWeeklyMeetingsDao](t.classGroupWeeklyMeetings)
  lazy val classTypes = sl.TableQuery[t.ClassTypesDao](t.classTypes)
  lazy val courses = sl.TableQuery[t.CoursesDao](t.courses)
  lazy val coursesCredits = sl.TableQuery[t.CoursesCreditsDao](t.coursesCredits)
  lazy val courseEditions = sl.TableQuery[t.CourseEditionsDao](t.courseEditions)
  lazy val coursesInRegistrations = sl.TableQuery[t.CoursesInRegistrationsDao](t.coursesInRegistrations)
  lazy val coursesProgrammesStudents =
    sl.TableQuery[t.CoursesProgrammesStudentsDao](t.coursesProgrammesStudents)
  lazy val coursesStudents = sl.TableQuery[t.CoursesStudentsDao](t.coursesStudents)
  // Only registered students.
  lazy val registeredCoursesStudents =
    // The filter goes into the query's WHERE clause each time it runs. Because this reads
    // coursesStudents, it stays correct only while both remain lazy; if they became strict vals
    // and were reordered, coursesStudents could still be null here.
    coursesStudents.filter(registeredCoursesStudentsFn)
  lazy val courseUnits = sl.TableQuery[t.CourseUnitsDao](t.courseUnits)
  lazy val courseUnitsTokens = sl.TableQuery[t.CourseUnitsTokensDao](t.courseUnitsTokens)
  lazy val coursesGroups = sl.TableQuery[t.CoursesGroupsDao](t.coursesGroups)
  lazy val coursesGroupsElements = sl.TableQuery[t.CoursesGroupsElementsDao](t.coursesGroupsElements)
  lazy val employees = sl.TableQuery[t.EmployeesDao](t.employees)
  lazy val faculties = sl.TableQuery[t.FacultiesDao](t.faculties)
  lazy val facultiesProgrammes = sl.TableQuery[t.FacultiesProgrammesDao](t.facultiesProgrammes)
  lazy val languages = sl.TableQuery[t.LanguagesDao](t.languages)
  lazy val lecturers = sl.TableQuery[t.LecturersDao](t.lecturers)
  lazy val programmes = sl.TableQuery[t.ProgrammesDao](t.programmes)
  lazy val programmesStudents = sl.TableQuery[t.ProgrammesStudentsDao](t.programmesStudents)
  lazy val registrations = sl.TableQuery[t.RegistrationsDao](t.registrations)
  lazy val registrationRounds = sl.TableQuery[t.RegistrationRoundsDao](t.registrationRounds)
  lazy val registrationRoundsTokens =
    sl.TableQuery[t.RegistrationRoundsTokensDao](t.registrationRoundsTokens)
  lazy val reportTypes = sl.TableQuery[t.ReportTypesDao](t.reportTypes)
  lazy val rooms = sl.TableQuery[t.RoomsDao](t.rooms)
  lazy val stages = sl.TableQuery[t.StagesDao](t.stages)
  lazy val stagesStudents = sl.TableQuery[t.StagesStudentsDao](t.stagesStudents)
  lazy val studentsTokens = sl.TableQuery[t.StudentsTokensDao](t.studentsTokens)
  lazy val terms = sl.TableQuery[t.TermsDao](t.terms)
  lazy val titles = sl.TableQuery[t.TitlesDao](t.titles)
  lazy val tokenPrices = sl.TableQuery[t.TokenPricesDao](t.tokenPrices)
  lazy val tokenTypes = sl.TableQuery[t.TokenTypesDao](t.tokenTypes)

  // Utils tables
  lazy val users = sl.TableQuery[UtilsTablesDao](usersFn)
  lazy val apiTokens = sl.TableQuery[t.ApiTokenDao](t.apiTokens)
  lazy val weeklyMeetingOptions = sl.TableQuery[t.WeeklyMeetingOptionsDao](t.weeklyMeetingOptions)
  /**
   * The DAO type comes from `t`, but the constructor function comes from the utils tables import.
   */
  lazy val parametersOfWWW = sl.TableQuery[t.ParametersOfWWWDao](parametersOfWWWFn)
}
