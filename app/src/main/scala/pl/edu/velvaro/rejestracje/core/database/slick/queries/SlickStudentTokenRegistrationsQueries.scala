/*
 * Builds the Slick queries and write actions for registering students to class groups, courses and
 * course programmes, and exposes them as Future-returning calls. Read queries are written as
 * methods over Rep parameters and then precompiled into vals, and the write helpers reuse those
 * compiled queries for update and delete. Each write helper makes its row change and then runs an
 * on... follow-up action from the combined traits inside one transactional DBIO, so both commit or
 * roll back together. The public methods take one Clock.realNow() timestamp, run the composed
 * action with db.run and reduce success to Ack.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import scala.concurrent.Future

import com.github.nscala_time.time.Imports._
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.time.Clock

/**
 * The self-type mixes in the token, student, course, profile, column-type and table traits, which
 * together supply the tables, db, logIt, loadStudentTokensQ, _loadCourseUnitsQ, loadCourseUnitCQ
 * and the on... hooks used below.
 */
trait SlickStudentTokenRegistrationsQueries {
  this: SlickStudentToken with SlickStudentsQueries with SlickCoursesQueries
    with DatabaseBase with DatabaseProfile with columntypes.ColumnTypes with Tables =>

  import profile.api._

  /* Token Queries */

  protected def _loadStudentTokensQ(userId: Rep[UserId], tokenTypeId: Rep[TokenTypeId]) =
    // Narrows the student's token rows from loadStudentTokensQ to one token type; the compiled val
    // below generates the SQL once and binds the parameters on each call.
    loadStudentTokensQ(userId)
      .filter(_.tokenTypeId === tokenTypeId)

  protected val _loadStudentTokensCQ = Compiled(_loadStudentTokensQ _)

  /**
   * Returns a single scalar, the sum over all archival rows of this user and token type; ifNull
   * turns the NULL sum of an empty match into 0.
   */
  protected def _loadArchivalTokensQ(userId: Rep[UserId], tokenTypeId: Rep[TokenTypeId]) =
    archivalTokenRegistrations.filter { archivalToken =>
      archivalToken.userId === userId &&
        archivalToken.tokenTypeId === tokenTypeId
    }.map { archivalToken =>
      // Net tokens per archival row, purchased ones not counted. Example: rows (spent 5,
      // purchased 2) and (spent 3, none purchased) give 3 + 3 = 6.
      archivalToken.tokensSpent - archivalToken.tokensPurchased.getOrElse(0)
    }.sum.ifNull(0)

  protected val _loadArchivalTokensCQ = Compiled(_loadArchivalTokensQ _)

  protected def _loadClassGroupsTokensQ(userId: Rep[UserId], tokenTypeId: Rep[TokenTypeId]) =
    // Only paid participations count towards spent tokens. With no matching rows the sum is 0,
    // not NULL.
    classGroupParticipants.filter { classGroupParticipant =>
      classGroupParticipant.userId === userId &&
        classGroupParticipant.tokenTypeId === tokenTypeId &&
        classGroupParticipant.isPaid
    }.map(_.tokensSpent).sum.ifNull(0)

  protected val _loadClassGroupsTokensCQ = Compiled(_loadClassGroupsTokensQ _)

  /* Class Group Participant Queries */

  protected def _loadClassGroupParticipantQ(userId: Rep[UserId], courseUnitId: Rep[CourseUnitId])
    : Query[ClassGroupParticipants, ClassGroupParticipant, Seq] =
    // Filters on user and course unit only, so it can match the participant row of any class group
    // in that unit; the three-argument overload narrows it to one group.
    classGroupParticipants.filter { classGroupParticipant =>
      classGroupParticipant.userId === userId &&
        classGroupParticipant.courseUnitId === courseUnitId
    }

  /**
   * Written as an explicit lambda because _loadClassGroupParticipantQ is overloaded, so
   * eta-expanding it with an underscore would not pick one method; the same holds for the
   * three-argument compiled query below.
   */
  protected val _loadClassGroupParticipantByCourseUnitCQ = Compiled {
    (userId: Rep[UserId], courseUnitId: Rep[CourseUnitId]) =>
      _loadClassGroupParticipantQ(userId, courseUnitId)
  }

  protected def _loadClassGroupParticipantQ(
    userId: Rep[UserId],
    courseUnitId: Rep[CourseUnitId],
    classGroupNo: Rep[ClassGroupNo]
  ): Query[ClassGroupParticipants, ClassGroupParticipant, Seq] = _loadClassGroupParticipantQ(userId, courseUnitId)
    .filter(_.classGroupNo === classGroupNo)

  protected val _loadClassGroupParticipantByClassGroupCQ = Compiled {
    (userId: Rep[UserId], courseUnitId: Rep[CourseUnitId], classGroupNo: Rep[ClassGroupNo]) =>
      _loadClassGroupParticipantQ(userId, courseUnitId, classGroupNo)
  }

  /**
   * Projects to the pair (classGroupNo, registrationDate) so that update on the compiled query
   * writes only those two columns; _updateClassGroupParticipant passes its values in this order.
   */
  protected def _loadClassGroupParticipantForUpdateQ(
    userId: Rep[UserId],
    courseUnitId: Rep[CourseUnitId],
    classGroupNo: Rep[ClassGroupNo]
  ) = _loadClassGroupParticipantQ(userId, courseUnitId, classGroupNo)
    .map { classGroupParticipant =>
      (classGroupParticipant.classGroupNo, classGroupParticipant.registrationDate)
    }

  protected val _loadClassGroupParticipantForUpdateCQ = Compiled(_loadClassGroupParticipantForUpdateQ _)

  /**
   * Yields a single Boolean from an EXISTS query instead of loading the row.
   */
  protected def _checkClassGroupParticipantQ(
    userId: Rep[UserId],
    courseUnitId: Rep[CourseUnitId],
    classGroupNo: Rep[ClassGroupNo]
  ) = _loadClassGroupParticipantQ(userId, courseUnitId, classGroupNo)
    .exists

  protected val _checkClassGroupParticipantCQ = Compiled(_checkClassGroupParticipantQ _)

  /**
   * True when the user has a participant row in any course unit returned by _loadCourseUnitsQ for
   * this course and term; the join on courseUnitId limits the check to those units.
   */
  protected def _checkClassGroupParticipantsQ(userId: Rep[UserId], courseId: Rep[CourseId], termId: Rep[TermId]) =
    classGroupParticipants.filter(_.userId === userId)
      .join(_loadCourseUnitsQ(courseId, termId))
      .on(_.courseUnitId === _.id)
      .exists

  protected val _checkClassGroupParticipantsCQ = Compiled(_checkClassGroupParticipantsQ _)

  /* Course Student Queries */

  protected def _loadCourseStudentQ(userId: Rep[UserId], courseId: Rep[CourseId], termId: Rep[TermId]) =
    // Reads registeredCoursesStudents, while _loadCourseStudentAllStatusesQ below applies the same
    // three-key filter to coursesStudents.
    registeredCoursesStudents.filter { courseStudent =>
      courseStudent.userId === userId &&
        courseStudent.courseId === courseId &&
        courseStudent.termId === termId
    }

  protected val _loadCourseStudentCQ = Compiled(_loadCourseStudentQ _)

  protected def _loadCourseStudentAllStatusesQ(userId: Rep[UserId], courseId: Rep[CourseId], termId: Rep[TermId]) =
    coursesStudents.filter { courseStudent =>
      courseStudent.userId === userId &&
        courseStudent.courseId === courseId &&
        courseStudent.termId === termId
    }

  protected val _loadCourseStudentAllStatusesCQ = Compiled(_loadCourseStudentAllStatusesQ _)

  /**
   * The projection to registrationStatus alone lets _updateCourseStudent change just that column.
   */
  protected def _loadCourseStudentRegistrationStatusQ(
    userId: Rep[UserId],
    courseId: Rep[CourseId],
    termId: Rep[TermId]
  ) = _loadCourseStudentAllStatusesQ(userId, courseId, termId)
    .map(_.registrationStatus)

  protected val _loadCourseStudentRegistrationStatusCQ = Compiled(_loadCourseStudentRegistrationStatusQ _)

  /* Course Programme Student Queries */

  protected def _loadCourseProgrammeStudentQ(
    userId: Rep[UserId],
    courseId: Rep[CourseId],
    termId: Rep[TermId],
    programmeStudentId: Rep[ProgrammeStudentId]
  ) = _loadCourseProgrammeStudentsQ(userId, courseId, termId)
    .filter(_.programmeStudentId === programmeStudentId)

  protected val _loadCourseProgrammeStudentCQ = Compiled(_loadCourseProgrammeStudentQ _)

  protected def _loadCourseProgrammeStudentsQ(userId: Rep[UserId], courseId: Rep[CourseId], termId: Rep[TermId]) =
    coursesProgrammesStudents.filter { courseProgrammeStudent =>
      courseProgrammeStudent.userId === userId &&
        courseProgrammeStudent.courseId === courseId &&
        courseProgrammeStudent.termId === termId
    }

  /**
   * Only the ids are loaded, which _removeCourseProgrammeStudents then deletes one at a time.
   */
  protected def _loadCourseProgrammeStudentIdsQ(userId: Rep[UserId], courseId: Rep[CourseId], termId: Rep[TermId]) =
    _loadCourseProgrammeStudentsQ(userId, courseId, termId)
      .map(_.programmeStudentId)

  protected val _loadCourseProgrammeStudentIdsCQ = Compiled(_loadCourseProgrammeStudentIdsQ _)

  protected val _loadCourseProgrammeStudentsCQ = Compiled(_loadCourseProgrammeStudentsQ _)

  /* Transaction Part of Transactional Student Registration */

  protected def _lockStudentTokens(userId: UserId, tokenTypeId: TokenTypeId) =
    // The table name is spliced in literally with #$, while $userId and $tokenTypeId become bind
    // parameters. FOR UPDATE locks the matching token rows until the surrounding transaction ends,
    // so concurrent registrations for the same user and token type wait for each other; callers
    // discard the selected rows.
    sql"select os_id, tzet_kod from #${studentsTokens.baseTableRow.tableName} where os_id = $userId and tzet_kod = $tokenTypeId for update"
      .as[(Long, String)]

  protected def _addClassGroupParticipant(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    tokenTypeId: TokenTypeId,
    tokensSpent: Int,
    tokensPurchased: Option[Int],
    tokensPurchasedPrice: Option[Double],
    now: DateTime
  ) = {
    // The third field is Some(true) when tokensPurchased is None and Some(false) otherwise; for
    // example tokensPurchased = Some(2) stores Some(false) next to Some(2). Because of
    // transactionally, a failing hook rolls back the insert, and when this runs inside another
    // transactional action Slick joins that outer transaction.
    val action = (classGroupParticipants += ClassGroupParticipant(
      classGroupNo, courseUnitId, Some(tokensPurchased.isEmpty), Some(now), Some(userId), Some(tokenTypeId),
      tokensPurchased, tokensPurchasedPrice, Some(tokensSpent), userId
    )).flatMap(
      _ => onClassGroupParticipantInserted(
        userId,
        courseUnitId,
        classGroupNo,
        tokenTypeId,
        tokensSpent,
        tokensPurchased,
        tokensPurchasedPrice,
        now
      )
    )
    action.transactionally
  }

  /**
   * The affected-row count from update is not checked, so when no row matches the source group
   * nothing changes and onClassGroupParticipantUpdated still runs.
   */
  protected def _updateClassGroupParticipant(
    userId: UserId,
    courseUnitId: CourseUnitId,
    sourceClassGroupNo: ClassGroupNo,
    targetClassGroupNo: ClassGroupNo,
    now: DateTime
  ) = {
    // Moves the row from the source to the target group and resets registrationDate to now.
    val action = _loadClassGroupParticipantForUpdateCQ(userId, courseUnitId, sourceClassGroupNo)
      .update(targetClassGroupNo, Some(now))
      .flatMap(_ => onClassGroupParticipantUpdated(userId, courseUnitId, targetClassGroupNo, now))
    action.transactionally
  }

  protected def _removeClassGroupParticipant(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    now: DateTime
  ) = {
    // Deletes only the row of this one group; the deleted count is not checked, and
    // onClassGroupParticipantRemoved receives no group number.
    val action = _loadClassGroupParticipantByClassGroupCQ(userId, courseUnitId, classGroupNo).delete
      .flatMap(_ => onClassGroupParticipantRemoved(userId, courseUnitId, now))
    action.transactionally
  }

  protected def _addCourseStudent(userId: UserId, courseId: CourseId, termId: TermId, now: DateTime) = {
    // New course rows always start with status RegisteredInOtherWay; _updateCourseStudent changes
    // the status afterwards.
    val action = (coursesStudents += CourseStudent(
      courseId,
      CourseStudentRegistrationStatus.RegisteredInOtherWay,
      termId,
      userId
    )).flatMap(_ => onCourseStudentInserted(userId, courseId, termId, now))
    action.transactionally
  }

  protected def _updateCourseStudent(
    userId: UserId,
    courseId: CourseId,
    termId: TermId,
    registrationStatus: CourseStudentRegistrationStatus,
    now: DateTime
  ) = {
    // Goes through coursesStudents, so it matches the row whatever its current status; zero
    // matched rows still lead to the hook.
    val action = _loadCourseStudentRegistrationStatusCQ(userId, courseId, termId)
      .update(registrationStatus)
      .flatMap(_ => onCourseStudentUpdated(userId, courseId, termId, registrationStatus, now))
    action.transactionally
  }

  protected def _addCourseProgrammeStudent(
    userId: UserId,
    courseId: CourseId,
    termId: TermId,
    programmeStudentId: ProgrammeStudentId,
    stageStudentId: Option[StageStudentId],
    now: DateTime
  ) = {
    // The two stage-dependent fields are filled only when a stage student is given: stageStudentId
    // = None leaves both None, while Some(s) stores now and userId. Status is always
    // AcceptedAutomatically.
    val action = (coursesProgrammesStudents += CourseProgrammeStudent(
      courseId,
      Some(now),
      stageStudentId.map(_ => now),
      stageStudentId.map(_ => userId),
      Some(userId),
      programmeStudentId,
      stageStudentId,
      CourseProgrammeStudentStatus.AcceptedAutomatically,
      termId,
      userId
    )).flatMap { _ =>
      onCourseProgrammeStudentInserted(
        userId,
        courseId,
        termId,
        programmeStudentId,
        stageStudentId,
        now
      )
    }

    action.transactionally
  }

  protected def _removeCourseProgrammeStudent(
    userId: UserId,
    courseId: CourseId,
    termId: TermId,
    programmeStudentId: ProgrammeStudentId,
    now: DateTime
  ) = {
    // Deletes only the row for this programmeStudentId, then chains its hook.
    val action = _loadCourseProgrammeStudentCQ(userId, courseId, termId, programmeStudentId)
      .delete
      .flatMap(
        _ => onCourseProgrammeStudentRemoved(userId, courseId, termId, programmeStudentId, now)
      )

    action.transactionally
  }

  /**
   * Reads the ids first, deletes each through _removeCourseProgrammeStudent so each deletion fires
   * its own hook, and finally runs onCourseProgrammeStudentsRemoved once. Example: ids [a, b] give
   * delete a, hook a, delete b, hook b, then the bulk hook; with no ids DBIO.seq is empty and only
   * the bulk hook runs. The inner transactional actions join this transaction.
   */
  protected def _removeCourseProgrammeStudents(userId: UserId, courseId: CourseId, termId: TermId, now: DateTime) = {
    val action = _loadCourseProgrammeStudentIdsCQ(userId, courseId, termId).result
      .flatMap { programmeStudentIds =>
        DBIO.seq(programmeStudentIds.map(_removeCourseProgrammeStudent(userId, courseId, termId, _, now)): _*)
          .andThen(onCourseProgrammeStudentsRemoved(userId, courseId, termId, now))
      }

    action.transactionally
  }

  /* Student Registration API */

  protected def _registerStudentToClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    tokenTypeId: TokenTypeId,
    classCost: Int,
    onlyFreeTokens: Boolean,
    programmeStudentId: Option[ProgrammeStudentId],
    stageStudentId: Option[StageStudentId],
    now: DateTime
  ) = {
    // The lock comes first so that onStudentRegisteredToClassGroup runs while the student's token
    // rows of this type are locked; the lock holds until this transaction commits or rolls back.
    val action = _lockStudentTokens(userId, tokenTypeId)
      .flatMap(_ =>
        onStudentRegisteredToClassGroup(
          userId,
          courseUnitId,
          classGroupNo,
          tokenTypeId,
          classCost,
          onlyFreeTokens,
          programmeStudentId,
          stageStudentId,
          now
        )
      )

    action.transactionally
  }

  protected def _exchangeStudentBetweenClassGroups(
    userId: UserId,
    courseUnitId: CourseUnitId,
    sourceClassGroupNo: ClassGroupNo,
    targetClassGroupNo: ClassGroupNo,
    now: DateTime
  ) = {
    // headOption gives None instead of failing when the user has no participant row in the unit.
    val action = _loadClassGroupParticipantByCourseUnitCQ(userId, courseUnitId).result
      .headOption
      .flatMap(
        classGroupParticipant => onClassGroupExchanged(
          userId,
          courseUnitId,
          sourceClassGroupNo,
          targetClassGroupNo,
          now
        )
      )

    action.transactionally
  }

  protected def _unregisterStudentFromClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    onlyRemoveClassGroupParticipant: Boolean,
    now: DateTime
  ) = {
    // The existence check yields false instead of failing when no row matches.
    val action = _checkClassGroupParticipantCQ(userId, courseUnitId, classGroupNo).result
      .flatMap(
        isClassGroupParticipant => onClassGroupParticipantUnregistered(
          userId,
          courseUnitId,
          classGroupNo,
          onlyRemoveClassGroupParticipant,
          now
        )
      )

    action.transactionally
  }

  def registerStudentToClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    tokenTypeId: TokenTypeId,
    classCost: Int,
    onlyFreeTokens: Boolean,
    programmeStudentId: Option[ProgrammeStudentId],
    stageStudentId: Option[StageStudentId]
  ): Future[Ack] = logIt("registerStudentToClassGroup") {
    // One timestamp per call is passed down, so every row and hook in the transaction shares it; a
    // database failure surfaces as a failed Future, and any result becomes Ack.
    db.run(
      _registerStudentToClassGroup(
        userId,
        courseUnitId,
        classGroupNo,
        tokenTypeId,
        classCost,
        onlyFreeTokens,
        programmeStudentId,
        stageStudentId,
        Clock.realNow()
      )
    ).map(_ => Ack)
  }

  def exchangeStudentBetweenClassGroups(
    userId: UserId,
    sourceCourseUnitId: CourseUnitId,
    sourceClassGroupNo: ClassGroupNo,
    targetCourseUnitId: CourseUnitId,
    targetClassGroupNo: ClassGroupNo,
    targetTokenTypeId: TokenTypeId,
    targetClassCost: Int,
    onlyFreeTokens: Boolean,
    onlyRemoveClassGroupParticipant: Boolean
  ): Future[Ack] = logIt("exchangeStudentBetweenClassGroups") {
    // Taken once before branching so both paths use the same timestamp.
    val now = Clock.realNow()

    // When both units match, only the two group numbers are passed on; targetTokenTypeId,
    // targetClassCost, onlyFreeTokens and onlyRemoveClassGroupParticipant are used only in the
    // cross-unit branch.
    if (sourceCourseUnitId == targetCourseUnitId)
      db.run(
        _exchangeStudentBetweenClassGroups(
          userId,
          sourceCourseUnitId,
          sourceClassGroupNo,
          targetClassGroupNo,
          now
        )
      ).map(_ => Ack)
    else {
      // head fails the action when the source course unit has no row, so the Future fails before
      // onCourseUnitExchanged runs.
      val action = loadCourseUnitCQ(sourceCourseUnitId).result.head
        .map(_.courseId)
        .flatMap(
          courseId => onCourseUnitExchanged(
            now,
            userId,
            sourceCourseUnitId,
            sourceClassGroupNo,
            targetCourseUnitId,
            targetClassGroupNo,
            targetTokenTypeId,
            targetClassCost,
            onlyFreeTokens,
            onlyRemoveClassGroupParticipant
          )
        )

      // The lookup and the hook run as one transaction.
      db.run(action.transactionally).map(_ => Ack)
    }
  }

  def unregisterStudentFromClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    onlyRemoveClassGroupParticipant: Boolean
  ): Future[Ack] = logIt("unregisterStudentFromClassGroup") {
    // Same shape as registerStudentToClassGroup: one timestamp, one transactional action, and the
    // result reduced to Ack.
    db.run(
      _unregisterStudentFromClassGroup(
        userId,
        courseUnitId,
        classGroupNo,
        onlyRemoveClassGroupParticipant,
        Clock.realNow()
      )
    ).map(_ => Ack)
  }

  def loadRegistrationMap: Future[Map[RegistrationId, RegistrationType]] = logIt("loadRegistrationMap") {
    // Loads every registration with no filter; toMap keeps the last pair if an id repeats.
    val loadRegistrationMapQ = registrations
      .map { registration =>
        (registration.id, registration.registrationType)
      }

    db.run(loadRegistrationMapQ.result)
      .map(_.toMap)
  }
}
