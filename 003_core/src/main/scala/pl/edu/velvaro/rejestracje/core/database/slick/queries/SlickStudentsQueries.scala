package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

trait SlickStudentsQueries {
  this: DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>

  import profile.api._

  protected def loadStudentTokensQ(userId: Rep[UserId]) =
    studentsTokens.filter(_.userId === userId)

  /**
   * Tokens spent per student and token type; like the registration writes, only paid
   * participations count.
   */
  protected def spentTokensQ(participants: Query[ClassGroupParticipants, ClassGroupParticipant, Seq]) =
    participants.filter(_.isPaid)
      .groupBy(participant => (participant.userId, participant.tokenTypeId))
      .map { case ((userId, tokenTypeId), rows) => (userId, tokenTypeId, rows.map(_.tokensSpent).sum) }

  protected def byUserAndTokenType(rows: Seq[(UserId, Option[TokenTypeId], Option[Int])]): Map[UserId, Map[TokenTypeId, Int]] =
    rows.collect { case (userId, Some(tokenTypeId), count) => (userId, tokenTypeId, count.getOrElse(0)) }
      .groupBy(_._1)
      .transformValues(_.map { case (_, tokenTypeId, count) => tokenTypeId -> count }.toMap)

  def loadStudentsTokens(userIds: Set[UserId]): Future[Set[StudentTokens]] = logIt("loadStudentsTokens") {
    db.run(studentsTokens.filter(_.userId inSetBind userIds).result).map(_.toSet)
  }

  def loadArchivalTokens(userIds: Set[UserId]): Future[Map[UserId, Map[TokenTypeId, Int]]] =
    logIt("loadArchivalTokens") {
      db.run(
        archivalTokenRegistrations.filter(_.userId inSetBind userIds)
          .groupBy(archivalToken => (archivalToken.userId, archivalToken.tokenTypeId))
          .map { case ((userId, tokenTypeId), rows) =>
            (userId, tokenTypeId.?, rows.map(row => row.tokensSpent - row.tokensPurchased.getOrElse(0)).sum)
          }
          .result
      ).map(byUserAndTokenType)
    }

  def loadSpentTokens(userIds: Set[UserId]): Future[Map[UserId, Map[TokenTypeId, Int]]] = logIt("loadSpentTokens") {
    db.run(spentTokensQ(classGroupParticipants.filter(_.userId inSetBind userIds)).result).map(byUserAndTokenType)
  }
}
