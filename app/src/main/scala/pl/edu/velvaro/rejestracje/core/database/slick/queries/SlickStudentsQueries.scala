/*
 * Reads students' token balances, class groups, course links and programmes for the registration
 * code. Each public method runs one query through db.run inside logIt and returns a Future. Token
 * totals are grouped by user and token type in SQL. byUserAndTokenType then turns them into nested
 * maps, so a missing user or type simply has no entry. spentTokensQ is shared by the batch load
 * here and can be reused on any filtered participant query.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.{CourseEditionKey, CourseLink}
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
    // Slick's sum is Option[Int], and the participant's token type is optional; byUserAndTokenType
    // handles both.
    participants.filter(_.isPaid)
      .groupBy(participant => (participant.userId, participant.tokenTypeId))
      .map { case ((userId, tokenTypeId), rows) => (userId, tokenTypeId, rows.map(_.tokensSpent).sum) }

  protected def byUserAndTokenType(rows: Seq[(UserId, Option[TokenTypeId], Option[Int])]): Map[UserId, Map[TokenTypeId, Int]] =
    // Rows without a token type are dropped and a null sum counts as 0. For example, (u1, Some(A),
    // Some(3)), (u1, None, Some(2)) and (u2, Some(B), None) become Map(u1 -> Map(A -> 3), u2 ->
    // Map(B -> 0)).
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

  def loadPurchasedTokens(userIds: Set[UserId]): Future[Map[UserId, Map[TokenTypeId, Int]]] = logIt("loadPurchasedTokens") {
    val purchases =
      // Slick's ++ is a union all, so a current and an archival purchase with equal values are
      // both summed.
      classGroupParticipants.filter(_.userId inSetBind userIds)
        .map(participant => (participant.userId, participant.tokenTypeId, participant.tokensPurchased)) ++
      archivalTokenRegistrations.filter(_.userId inSetBind userIds)
        .map(archivalToken => (archivalToken.userId, archivalToken.tokenTypeId.?, archivalToken.tokensPurchased))
    db.run(
      purchases.groupBy(purchase => (purchase._1, purchase._2))
        .map { case ((userId, tokenTypeId), rows) => (userId, tokenTypeId, rows.map(_._3).sum) }
        .result
    ).map(byUserAndTokenType)
  }

  def loadArchivalTokenRegistrations(userId: UserId): Future[Seq[ArchivalTokenRegistration]] =
    logIt("loadArchivalTokenRegistrations") {
      db.run(archivalTokenRegistrations.filter(_.userId === userId.bind).result)
    }

  def loadStudentClassGroups(userId: UserId): Future[Seq[(ClassGroupParticipant, CourseUnit, Course, Option[RegistrationId])]] =
    logIt("loadStudentClassGroups") {
      // The left join keeps class groups whose course edition is in no registration, with None. An
      // edition held by several registrations repeats the participant once per registration.
      db.run(
        classGroupParticipants.filter(_.userId === userId.bind)
          .join(courseUnits).on(_.courseUnitId === _.id)
          .join(courses).on(_._2.courseId === _.id)
          .joinLeft(coursesInRegistrations).on { case (((_, courseUnit), _), courseInRegistration) =>
            courseUnit.courseId === courseInRegistration.courseId && courseUnit.termId === courseInRegistration.termId
          }
          .map { case (((participant, courseUnit), course), courseInRegistration) =>
            (participant, courseUnit, course, courseInRegistration.map(_.registrationId))
          }
          .result
      )
    }

  def loadCourseLinks(userId: UserId): Future[Map[CourseEditionKey, Set[CourseLink]]] = logIt("loadCourseLinks") {
    // Links are grouped per course edition in memory; equal links collapse in the Set.
    db.run(coursesProgrammesStudents.filter(_.userId === userId.bind).result)
      .map(_.groupBy(link => CourseEditionKey(link.courseId, link.termId))
        .transformValues(_.map(link => CourseLink(link.programmeStudentId, link.stageStudentId)).toSet))
  }

  def loadProgrammesStudents(
    userId: UserId
  ): Future[Set[(ProgrammeStudent, Programme, Option[Faculty], Option[StageStudent], Option[Stage])]] =
    logIt("loadProgrammesStudents") {
      // Every join after programmes is a left join, so programmes without a faculty and students
      // without a stage still appear. Several faculties or stages give one tuple per combination,
      // and toSet drops only exact repeats.
      db.run(
        programmesStudents.filter(_.userId === userId.bind)
          .join(programmes).on(_.programmeId === _.id)
          .joinLeft(facultiesProgrammes).on(_._2.id === _.programmeId)
          .joinLeft(faculties).on(_._2.map(_.facultyId) === _.id)
          .joinLeft(stagesStudents).on(_._1._1._1.id === _.programmeStudentId)
          .joinLeft(stages).on(_._2.map(_.stageId) === _.id)
          .map { case (((((programmeStudent, programme), _), faculty), stageStudent), stage) =>
            (programmeStudent, programme, faculty, stageStudent, stage)
          }
          .result
      ).map(_.toSet)
    }
}
