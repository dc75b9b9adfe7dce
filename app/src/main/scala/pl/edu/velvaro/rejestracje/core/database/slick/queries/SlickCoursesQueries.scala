/*
 * Loads course units, class groups and the rows attached to them for one registration, plus single
 * course units, course editions and credits. Two query builders carry the registration scope:
 * registrationCourseUnitsQ joins the registration's course entries to units on both course and
 * term, and registrationClassGroupsQ extends that to class groups. Most loaders start from one of
 * them, with the id bound as a parameter. Every public loader runs db.run inside logIt under its
 * own name and reshapes the rows into maps or sets once the database answers.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

/**
 * Course units and class groups; those of a registration belong to the course editions (course
 * and term) listed in it.
 */
trait SlickCoursesQueries {
  this: DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>

  import profile.api._

  protected def loadCourseUnitQ(courseUnitId: Rep[CourseUnitId]) =
    courseUnits.filter(_.id === courseUnitId)

  /**
   * Compiled once, so the SQL for a lookup by id is generated a single time and reused for each
   * id.
   */
  protected val loadCourseUnitCQ = Compiled(loadCourseUnitQ _)

  protected def _loadCourseUnitsQ(courseId: Rep[CourseId], termId: Rep[TermId]) =
    courseUnits.filter(courseUnit => courseUnit.courseId === courseId && courseUnit.termId === termId)

  /**
   * A unit matches only when both course and term equal those of the registration entry, so units
   * of the same course in other terms are left out.
   */
  protected def registrationCourseUnitsQ(registrationId: Rep[RegistrationId]) =
    coursesInRegistrations.filter(_.registrationId === registrationId)
      .join(courseUnits)
      .on((course, courseUnit) => course.courseId === courseUnit.courseId && course.termId === courseUnit.termId)
      .map(_._2)

  protected def registrationClassGroupsQ(registrationId: Rep[RegistrationId]) =
    registrationCourseUnitsQ(registrationId)
      .join(classGroups).on(_.id === _.courseUnitId)
      .map(_._2)

  /** Whether the term lies between the terms from and to (open when to is absent), by their order. */
  protected def termBetween(term: Terms, from: Terms, to: Rep[Option[Terms]]) =
    // A missing to yields null for the comparison, which getOrElse(true) turns into true. Example:
    // from order 3 and to order 5 accept a term of order 4 and reject order 6; with no to, any
    // order from 3 up is accepted.
    from.order <= term.order && (to.map(_.order) >= term.order).getOrElse(true)

  def loadCourseUnit(courseUnitId: CourseUnitId): Future[CourseUnit] = logIt("loadCourseUnit") {
    // head fails the future with NoSuchElementException when no unit has this id.
    db.run(loadCourseUnitCQ(courseUnitId).result.head)
  }

  def loadCourseUnitsTokens(registrationId: RegistrationId): Future[Map[CourseUnitId, (TokenTypeId, Int)]] =
    logIt("loadCourseUnitsTokens") {
      // If one unit has several token rows, toMap keeps only the last one read.
      db.run(
        registrationCourseUnitsQ(registrationId.bind)
          .join(courseUnitsTokens).on(_.id === _.courseUnitId)
          .map(_._2)
          .result
      ).map(_.map(tokens => tokens.courseUnitId -> (tokens.tokenTypeId, tokens.count)).toMap)
    }

  def loadClassGroups(registrationId: RegistrationId): Future[Map[CourseUnitId, Set[ClassGroupNo]]] =
    logIt("loadClassGroups") {
      // Units with no class groups get no key, since the groups come from an inner join.
      db.run(registrationClassGroupsQ(registrationId.bind).result)
        .map(_.groupBy(_.courseUnitId).transformValues(_.map(_.number).toSet))
    }

  def loadClassGroupsCapacities(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, Option[Int]]]] =
    logIt("loadClassGroupsCapacities") {
      db.run(registrationClassGroupsQ(registrationId.bind).result)
        .map(_.groupBy(_.courseUnitId).transformValues(_.map(classGroup => classGroup.number -> classGroup.capacity).toMap))
    }

  def loadParticipantsCounts(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, Int]]] =
    logIt("loadParticipantsCounts") {
      // The left join keeps a group with no participants as one row with a null user, and
      // countDefined skips nulls. So such a group counts 0, while a group with two participants
      // counts 2.
      db.run(
        registrationClassGroupsQ(registrationId.bind)
          .joinLeft(classGroupParticipants)
          .on((classGroup, participant) =>
            classGroup.courseUnitId === participant.courseUnitId && classGroup.number === participant.classGroupNo)
          .groupBy { case (classGroup, _) => (classGroup.courseUnitId, classGroup.number) }
          .map { case ((courseUnitId, classGroupNo), rows) =>
            (courseUnitId, classGroupNo, rows.map(_._2.map(_.userId)).countDefined)
          }
          .result
      ).map(_.groupBy(_._1).transformValues(_.map { case (_, classGroupNo, count) => classGroupNo -> count }.toMap))
    }

  def loadRegistrationCourseUnits(registrationId: RegistrationId): Future[Set[(CourseUnit, ClassType, Option[CourseUnitTokens])]] =
    logIt("loadRegistrationCourseUnits") {
      // The inner join drops units with no matching class type; the token row is optional.
      db.run(
        registrationCourseUnitsQ(registrationId.bind)
          .join(classTypes).on(_.classTypeId === _.id)
          .joinLeft(courseUnitsTokens).on(_._1.id === _.courseUnitId)
          .map { case ((courseUnit, classType), tokens) => (courseUnit, classType, tokens) }
          .result
      ).map(_.toSet)
    }

  def loadRegistrationClassGroups(registrationId: RegistrationId): Future[Set[ClassGroup]] =
    logIt("loadRegistrationClassGroups") {
      db.run(registrationClassGroupsQ(registrationId.bind).result).map(_.toSet)
    }

  def loadClassGroupsDedications(
    registrationId: RegistrationId
  ): Future[Set[(ClassGroupProgrammeStage, Option[Faculty], Option[Programme], Option[Stage])]] =
    logIt("loadClassGroupsDedications") {
      // Faculty, programme and stage are all optional; the nested _._1 paths reach back to the
      // dedication row through the left-join tuples.
      db.run(
        registrationCourseUnitsQ(registrationId.bind).join(classGroupsProgrammesStages).on(_.id === _.courseUnitId).map(_._2)
          .joinLeft(faculties).on(_.facultyId === _.id)
          .joinLeft(programmes).on(_._1.programmeId === _.id)
          .joinLeft(stages).on(_._1._1.stageId === _.id)
          .map { case (((dedication, faculty), programme), stage) => (dedication, faculty, programme, stage) }
          .result
      ).map(_.toSet)
    }

  def loadClassGroupsLecturers(registrationId: RegistrationId): Future[Set[(Lecturer, User, Option[String], Option[String])]] =
    logIt("loadClassGroupsLecturers") {
      // A lecturer appears only with an employee and a user row. The two optional joins on titles
      // fill the titles placed before and after the name, returned as their names.
      db.run(
        registrationCourseUnitsQ(registrationId.bind).join(lecturers).on(_.id === _.courseUnitId).map(_._2)
          .join(employees).on(_.employeeId === _.id)
          .join(users).on(_._2.userId === _.id)
          .joinLeft(titles).on(_._2.titleBefore === _.id)
          .joinLeft(titles).on(_._1._2.titleAfter === _.id)
          .map { case ((((lecturer, _), user), before), after) => (lecturer, user, before.map(_.name), after.map(_.name)) }
          .result
      ).map(_.toSet)
    }

  def loadClassGroupsWeeklyMeetings(
    registrationId: RegistrationId
  ): Future[Set[(ClassGroupWeeklyMeeting, Option[Room], Option[Building], Option[Address], Option[WeeklyMeetingOption])]] =
    logIt("loadClassGroupsWeeklyMeetings") {
      // Buildings are found through the room's buildingId, so a meeting without a room also has no
      // building and no address.
      db.run(
        registrationCourseUnitsQ(registrationId.bind).join(classGroupWeeklyMeetings).on(_.id === _.courseUnitId).map(_._2)
          .joinLeft(rooms).on(_.roomId === _.id)
          .joinLeft(buildings).on(_._2.map(_.buildingId) === _.id)
          .joinLeft(addresses).on(_._2.map(_.id) === _.buildingId)
          .joinLeft(weeklyMeetingOptions).on(_._1._1._1.weeklyMeetingOptionId === _.id)
          .map { case ((((meeting, room), building), address), option) => (meeting, room, building, address, option) }
          .result
      ).map(_.toSet)
    }

  def loadCourseEdition(courseId: CourseId, termId: TermId): Future[(CourseEdition, ReportType, Option[Language])] =
    logIt("loadCourseEdition") {
      // The course row is joined only to reach its languageId. The edition, its report type and
      // the course must all exist, or head fails.
      db.run(
        courseEditions.filter(edition => edition.courseId === courseId.bind && edition.termId === termId.bind)
          .join(reportTypes).on(_.reportTypeId === _.id)
          .join(courses).on(_._1.courseId === _.id)
          .joinLeft(languages).on(_._2.languageId === _.id)
          .map { case (((edition, reportType), _), language) => (edition, reportType, language) }
          .result.head
      )
    }

  def loadCourseCredits(courseId: CourseId, termId: TermId): Future[Set[CourseCredits]] = logIt("loadCourseCredits") {
    db.run(
      (for {
        ((credits, from), to) <- coursesCredits.filter(_.courseId === courseId.bind)
          .join(terms).on(_.termFrom === _.id)
          .joinLeft(terms).on(_._1.termTo === _.id)
        // Keeps only credits whose range, from termFrom to an optional termTo, covers the
        // requested term by order via termBetween.
        term <- terms if term.id === termId.bind && termBetween(term, from, to)
      } yield credits).result
    ).map(_.toSet)
  }
}
