/*
 * Loads one registration's rows: rounds, token counts and prices, courses with their terms and
 * tests, course groups, and the students placed in class groups. The class-group scope comes from
 * registrationCourseUnitsQ in SlickCoursesQueries, reached through the self-type. Each loader runs
 * one query inside logIt and turns the rows into sets or maps.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.CourseEditionKey
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

trait SlickRegistrationsQueries {
  this: SlickCoursesQueries with SlickStudentsQueries
    with DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>

  import profile.api._

  def loadRegistration(registrationId: RegistrationId): Future[Registration] = logIt("loadRegistration") {
    // head fails the future when no registration has this id.
    db.run(registrations.filter(_.id === registrationId.bind).result.head)
  }

  def loadRegistrationRounds(registrationId: RegistrationId): Future[Set[RegistrationRound]] =
    logIt("loadRegistrationRounds") {
      db.run(registrationRounds.filter(_.registrationId === registrationId.bind).result).map(_.toSet)
    }

  def loadRegistrationRoundTokens(registrationRoundId: RegistrationRoundId): Future[Map[TokenTypeId, Int]] =
    logIt("loadRegistrationRoundTokens") {
      // Keyed by token type, so a repeated type keeps only the last count read.
      db.run(registrationRoundsTokens.filter(_.registrationRoundId === registrationRoundId.bind).result)
        .map(_.map(tokens => tokens.tokenTypeId -> tokens.count).toMap)
    }

  def loadCoursesInRegistration(registrationId: RegistrationId): Future[Set[CourseInRegistration]] =
    logIt("loadCoursesInRegistration") {
      db.run(coursesInRegistrations.filter(_.registrationId === registrationId.bind).result).map(_.toSet)
    }

  def loadTokenPrices(registrationId: RegistrationId): Future[Map[TokenTypeId, Option[Double]]] =
    logIt("loadTokenPrices") {
      db.run(tokenPrices.filter(_.registrationId === registrationId.bind).result)
        .map(_.map(tokenPrice => tokenPrice.tokenTypeId -> tokenPrice.price).toMap)
    }

  def loadTokenTypes(): Future[Map[TokenTypeId, TokenType]] = logIt("loadTokenTypes") {
    db.run(tokenTypes.result).map(_.map(tokenType => tokenType.id -> tokenType).toMap)
  }

  def loadRegistrationCourses(registrationId: RegistrationId): Future[Set[(CourseInRegistration, Course, Term, Option[Test])]] =
    logIt("loadRegistrationCourses") {
      // Course and term must exist; the test is optional.
      db.run(
        coursesInRegistrations.filter(_.registrationId === registrationId.bind)
          .join(courses).on(_.courseId === _.id)
          .join(terms).on(_._1.termId === _.id)
          .joinLeft(tests).on(_._1._1.testId === _.id)
          .map { case (((courseInRegistration, course), term), test) => (courseInRegistration, course, term, test) }
          .result
      ).map(_.toSet)
    }

  def loadRegistrationCoursesGroups(registrationId: RegistrationId): Future[Map[CourseEditionKey, Set[CoursesGroup]]] =
    logIt("loadRegistrationCoursesGroups") {
      db.run(
        (for {
          // For each course entry of the registration, this takes its term, then the course-group
          // elements of that course whose term range covers that term by termBetween, then the
          // groups those elements belong to.
          course <- coursesInRegistrations if course.registrationId === registrationId.bind
          term <- terms if term.id === course.termId
          ((element, from), to) <- coursesGroupsElements
            .join(terms).on(_.termFrom === _.id)
            .joinLeft(terms).on(_._1.termTo === _.id)
          if element.courseId === course.courseId && termBetween(term, from, to)
          // Invisible groups are skipped, and an edition with no visible group gets no key in the
          // result.
          coursesGroup <- coursesGroups if coursesGroup.id === element.coursesGroupId && coursesGroup.isVisible
        } yield (course.courseId, course.termId, coursesGroup)).result
      ).map(_.groupBy(row => CourseEditionKey(row._1, row._2)).transformValues(_.map(_._3).toSet))
    }

  /**
   * Takes a plain id and binds it itself, so callers pass the value rather than a Rep.
   */
  protected def registrationParticipantsQ(registrationId: RegistrationId) =
    registrationCourseUnitsQ(registrationId.bind)
      .join(classGroupParticipants).on(_.id === _.courseUnitId)
      .map(_._2)

  def loadRegisteredStudents(registrationId: RegistrationId): Future[Map[UserId, Map[CourseUnitId, ClassGroupNo]]] =
    logIt("loadRegisteredStudents") {
      // A user in two class groups of the same unit keeps only the last one read, since each
      // user's pairs go through toMap.
      db.run(registrationParticipantsQ(registrationId).map(p => (p.userId, p.courseUnitId, p.classGroupNo)).result)
        .map(_.groupBy(_._1).transformValues(_.map { case (_, courseUnitId, classGroupNo) => courseUnitId -> classGroupNo }.toMap))
    }

  def loadSpentTokensInRegistration(registrationId: RegistrationId): Future[Map[UserId, Map[TokenTypeId, Int]]] =
    logIt("loadSpentTokensInRegistration") {
      // The participants query is handed to spentTokensQ, and its rows are shaped by
      // byUserAndTokenType.
      db.run(spentTokensQ(registrationParticipantsQ(registrationId)).result).map(byUserAndTokenType)
    }
}
