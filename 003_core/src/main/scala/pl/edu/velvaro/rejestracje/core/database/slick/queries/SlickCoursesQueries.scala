package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.database.RowTypes.CourseUnit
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

  protected val loadCourseUnitCQ = Compiled(loadCourseUnitQ _)

  protected def _loadCourseUnitsQ(courseId: Rep[CourseId], termId: Rep[TermId]) =
    courseUnits.filter(courseUnit => courseUnit.courseId === courseId && courseUnit.termId === termId)

  protected def registrationCourseUnitsQ(registrationId: Rep[RegistrationId]) =
    coursesInRegistrations.filter(_.registrationId === registrationId)
      .join(courseUnits)
      .on((course, courseUnit) => course.courseId === courseUnit.courseId && course.termId === courseUnit.termId)
      .map(_._2)

  protected def registrationClassGroupsQ(registrationId: Rep[RegistrationId]) =
    registrationCourseUnitsQ(registrationId)
      .join(classGroups).on(_.id === _.courseUnitId)
      .map(_._2)

  def loadCourseUnit(courseUnitId: CourseUnitId): Future[CourseUnit] = logIt("loadCourseUnit") {
    db.run(loadCourseUnitCQ(courseUnitId).result.head)
  }

  def loadCourseUnitsTokens(registrationId: RegistrationId): Future[Map[CourseUnitId, (TokenTypeId, Int)]] =
    logIt("loadCourseUnitsTokens") {
      db.run(
        registrationCourseUnitsQ(registrationId.bind)
          .join(courseUnitsTokens).on(_.id === _.courseUnitId)
          .map(_._2)
          .result
      ).map(_.map(tokens => tokens.courseUnitId -> (tokens.tokenTypeId, tokens.count)).toMap)
    }

  def loadClassGroups(registrationId: RegistrationId): Future[Map[CourseUnitId, Set[ClassGroupNo]]] =
    logIt("loadClassGroups") {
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
}
