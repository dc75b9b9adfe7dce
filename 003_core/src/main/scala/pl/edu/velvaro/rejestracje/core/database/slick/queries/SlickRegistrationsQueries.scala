package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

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
    db.run(registrations.filter(_.id === registrationId.bind).result.head)
  }

  def loadRegistrationRounds(registrationId: RegistrationId): Future[Set[RegistrationRound]] =
    logIt("loadRegistrationRounds") {
      db.run(registrationRounds.filter(_.registrationId === registrationId.bind).result).map(_.toSet)
    }

  def loadRegistrationRoundTokens(registrationRoundId: RegistrationRoundId): Future[Map[TokenTypeId, Int]] =
    logIt("loadRegistrationRoundTokens") {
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

  protected def registrationParticipantsQ(registrationId: RegistrationId) =
    registrationCourseUnitsQ(registrationId.bind)
      .join(classGroupParticipants).on(_.id === _.courseUnitId)
      .map(_._2)

  def loadRegisteredStudents(registrationId: RegistrationId): Future[Map[UserId, Map[CourseUnitId, ClassGroupNo]]] =
    logIt("loadRegisteredStudents") {
      db.run(registrationParticipantsQ(registrationId).map(p => (p.userId, p.courseUnitId, p.classGroupNo)).result)
        .map(_.groupBy(_._1).transformValues(_.map { case (_, courseUnitId, classGroupNo) => courseUnitId -> classGroupNo }.toMap))
    }

  def loadSpentTokensInRegistration(registrationId: RegistrationId): Future[Map[UserId, Map[TokenTypeId, Int]]] =
    logIt("loadSpentTokensInRegistration") {
      db.run(spentTokensQ(registrationParticipantsQ(registrationId)).result).map(byUserAndTokenType)
    }
}
