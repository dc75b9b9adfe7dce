/*
 * Keeps a student's class group participations, course registrations and programme links in step,
 * and writes change-log entries. A registration to a class group first works out how many tokens
 * the student still has. It buys the shortfall at the registration's price when that is allowed,
 * then makes sure a course student row exists, plus a course programme link if a programme is
 * given. Exchanges and unregistrations check the participation first and then move or remove it.
 * The course registration is withdrawn only when no class group of that edition remains. Every
 * step is a DBIO chained with flatMap or for, so a failed check or a missing row stops all the
 * steps after it.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import com.github.nscala_time.time.Imports._

import pl.edu.velvaro.rejestracje.core.database.slick._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

/**
 * The hooks of the class group registration writes: the token accounting, the course and
 * programme links that follow a class group, and a change-log entry for every row written. They
 * run inside the transaction of the write that calls them, so a failure leaves nothing written.
 */
trait SlickStudentToken extends SlickStudentTokenRegistrationsQueries {
  // The self-type lets these hooks call the student, course and other queries, the tables and the
  // profile of whatever database class mixes them in, without inheriting them.
  this: SlickStudentsQueries with SlickCoursesQueries with SlickOtherQueries
    with DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>

  import profile.api._

  /**
   * A shared no-op action, used as the nothing-to-do branch so every branch of a hook has the same
   * DBIO[Unit] type.
   */
  protected val done: DBIO[Unit] = DBIO.successful(())

  /**
   * The price at which a registration holding the course edition sells the token type, if any
   * does; a price of 0 sells nothing.
   */
  protected def tokenPriceQ(courseId: Rep[CourseId], termId: Rep[TermId], tokenTypeId: Rep[TokenTypeId]) =
    // If several registrations hold the same course edition with a nonzero price for the type,
    // each gives a row; callers take headOption, so the first row the database returns wins.
    coursesInRegistrations.filter(course => course.courseId === courseId && course.termId === termId)
      .join(tokenPrices).on(_.registrationId === _.registrationId)
      .map(_._2)
      .filter(tokenPrice => tokenPrice.tokenTypeId === tokenTypeId && tokenPrice.price =!= 0.0)
      .map(_.price)

  /**
   * Compiled once, so each call only binds the three ids instead of building the query again.
   */
  protected val tokenPriceCQ = Compiled(tokenPriceQ _)

  protected def checkClassGroupParticipant(userId: UserId, courseUnitId: CourseUnitId, classGroupNo: ClassGroupNo): DBIO[Unit] =
    // The compiled check yields a Boolean. False turns into a failed action, which ends the
    // enclosing for-comprehension before any removal or update runs.
    _checkClassGroupParticipantCQ(userId, courseUnitId, classGroupNo).result.flatMap { isClassGroupParticipant =>
      if (isClassGroupParticipant) done
      else DBIO.failed(new NoSuchElementException(s"$userId is not in class group ($courseUnitId, $classGroupNo)"))
    }

  /**
   * Available tokens are the limit of the student's tokens of that type (none when cancelled or
   * missing), less archival and spent ones.
   */
  protected def onStudentRegisteredToClassGroup(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    tokenTypeId: TokenTypeId,
    classCost: Int,
    onlyFreeTokens: Boolean,
    programmeStudentId: Option[ProgrammeStudentId],
    stageStudentId: Option[StageStudentId],
    now: DateTime
  ): DBIO[Unit] = for {
    // head fails the action with NoSuchElementException when the course unit does not exist.
    courseUnit <- loadCourseUnitCQ(courseUnitId).result.head
    studentTokens <- _loadStudentTokensCQ(userId, tokenTypeId).result
    archivalTokens <- _loadArchivalTokensCQ(userId, tokenTypeId).result
    spentTokens <- _loadClassGroupsTokensCQ(userId, tokenTypeId).result
    // headOption of an optional price column gives a nested Option, flattened in the match below;
    // no row at all and a null price both end up as None.
    price <- tokenPriceCQ(courseUnit.courseId, courseUnit.termId, tokenTypeId).result.headOption
    available = studentTokens.filterNot(_.isCancelled).map(_.limit).sum - archivalTokens - spentTokens
    // The balance is clamped to 0..classCost before it is subtracted. With cost 3: available 1
    // gives toPurchase 2, available -2 gives 3, and available 5 gives 0.
    toPurchase = classCost - (available max 0 min classCost)
    _ <- (toPurchase, price.flatten) match {
      // A fully covered cost is checked first, so it succeeds even with no price or with
      // onlyFreeTokens set, and records no purchase.
      case (0, _) =>
        _addClassGroupParticipant(userId, courseUnitId, classGroupNo, tokenTypeId, classCost, None, None, now)
      case (_, Some(tokenPrice)) if !onlyFreeTokens =>
        // Only the tokens the student had are recorded as spent. For example, with cost 3,
        // toPurchase 2 and price 1.5, the row has 1 spent, 2 purchased and 3.0 paid.
        _addClassGroupParticipant(userId, courseUnitId, classGroupNo, tokenTypeId, classCost - toPurchase,
          Some(toPurchase), Some(toPurchase * tokenPrice), now)
      case _ =>
        DBIO.failed(new IllegalStateException(s"$userId has $available of $classCost tokens $tokenTypeId"))
    }
    // Runs only after the participant row is written, so a failed token check leaves no course row
    // behind.
    _ <- registerCourseStudent(userId, courseUnit.courseId, courseUnit.termId, now)
    _ <- programmeStudentId.fold(done) { programmeStudentId =>
      // A link is added only when none exists for this programme; a link for another programme
      // does not block it.
      _loadCourseProgrammeStudentCQ(userId, courseUnit.courseId, courseUnit.termId, programmeStudentId).result.headOption
        .flatMap {
          case None =>
            _addCourseProgrammeStudent(userId, courseUnit.courseId, courseUnit.termId, programmeStudentId, stageStudentId, now)
              .map(_ => ())
          case Some(_) => done
        }
    }
  } yield ()

  /**
   * A course student row in another status is set back to registered.
   */
  protected def registerCourseStudent(userId: UserId, courseId: CourseId, termId: TermId, now: DateTime): DBIO[Unit] =
    // A row found by this query needs nothing. The second query, over all statuses, is consulted
    // only when this one finds none, to choose between insert and update.
    _loadCourseStudentCQ(userId, courseId, termId).result.headOption.flatMap {
      case Some(_) => done
      case None =>
        _loadCourseStudentAllStatusesCQ(userId, courseId, termId).result.headOption.flatMap {
          case None => _addCourseStudent(userId, courseId, termId, now).map(_ => ())
          case Some(_) =>
            _updateCourseStudent(userId, courseId, termId, CourseStudentRegistrationStatus.RegisteredInOtherWay, now)
              .map(_ => ())
        }
    }

  /**
   * Once the student is in no class group of the course edition, withdraws the registration to
   * the course and removes its programme links.
   */
  protected def unregisterCourseStudent(userId: UserId, courseId: CourseId, termId: TermId, now: DateTime): DBIO[Unit] =
    // True means the student still has a class group in this course edition, so the course
    // registration and links stay as they are.
    _checkClassGroupParticipantsCQ(userId, courseId, termId).result.flatMap {
      case true => done
      case false =>
        for {
          registered <- _loadCourseStudentCQ(userId, courseId, termId).result.headOption
          // Only a row that this query finds gets the withdrawn status; without one there is
          // nothing to update.
          _ <- registered.fold(done) { _ =>
            _updateCourseStudent(userId, courseId, termId, CourseStudentRegistrationStatus.WithdrawnAcceptedApplication, now)
              .map(_ => ())
          }
          // Links are removed even when no course student row was found.
          _ <- _removeCourseProgrammeStudents(userId, courseId, termId, now)
        } yield ()
    }

  protected def onClassGroupExchanged(
    userId: UserId,
    courseUnitId: CourseUnitId,
    sourceClassGroupNo: ClassGroupNo,
    targetClassGroupNo: ClassGroupNo,
    now: DateTime
  ): DBIO[Unit] =
    // andThen starts the move only after the check succeeds. The course unit stays the same, so no
    // token or course-level step follows.
    checkClassGroupParticipant(userId, courseUnitId, sourceClassGroupNo)
      .andThen(_updateClassGroupParticipant(userId, courseUnitId, sourceClassGroupNo, targetClassGroupNo, now))

  /**
   * The source participation is removed first, so its tokens pay for the target; the target
   * course takes the programme link of the source course.
   */
  protected def onCourseUnitExchanged(
    now: DateTime,
    userId: UserId,
    sourceCourseUnitId: CourseUnitId,
    sourceClassGroupNo: ClassGroupNo,
    targetCourseUnitId: CourseUnitId,
    targetClassGroupNo: ClassGroupNo,
    targetTokenTypeId: TokenTypeId,
    targetClassCost: Int,
    onlyFreeTokens: Boolean,
    onlyRemoveClassGroupParticipant: Boolean
  ): DBIO[Unit] = for {
    _ <- checkClassGroupParticipant(userId, sourceCourseUnitId, sourceClassGroupNo)
    // Loaded before the removal, while the source participation still exists.
    source <- loadCourseUnitCQ(sourceCourseUnitId).result.head
    // Only the first link of the source edition, if any, is carried over to the target.
    courseLink <- _loadCourseProgrammeStudentsCQ(userId, source.courseId, source.termId).result.headOption
    _ <- _removeClassGroupParticipant(userId, sourceCourseUnitId, sourceClassGroupNo, now)
    _ <- onStudentRegisteredToClassGroup(userId, targetCourseUnitId, targetClassGroupNo, targetTokenTypeId,
      targetClassCost, onlyFreeTokens, courseLink.map(_.programmeStudentId), courseLink.flatMap(_.stageStudentId), now)
    // This runs after the target is registered. When both course units belong to the same edition,
    // the check in unregisterCourseStudent sees the new participation and keeps the course row.
    _ <- if (onlyRemoveClassGroupParticipant) done else unregisterCourseStudent(userId, source.courseId, source.termId, now)
  } yield ()

  protected def onClassGroupParticipantUnregistered(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    onlyRemoveClassGroupParticipant: Boolean,
    now: DateTime
  ): DBIO[Unit] = for {
    _ <- checkClassGroupParticipant(userId, courseUnitId, classGroupNo)
    courseUnit <- loadCourseUnitCQ(courseUnitId).result.head
    _ <- _removeClassGroupParticipant(userId, courseUnitId, classGroupNo, now)
    // With onlyRemoveClassGroupParticipant set, the course row and its links stay even if this was
    // the last class group.
    _ <- if (onlyRemoveClassGroupParticipant) done else unregisterCourseStudent(userId, courseUnit.courseId, courseUnit.termId, now)
  } yield ()

  /* Change log */

  protected def onClassGroupParticipantInserted(
    userId: UserId,
    courseUnitId: CourseUnitId,
    classGroupNo: ClassGroupNo,
    tokenTypeId: TokenTypeId,
    tokensSpent: Int,
    tokensPurchased: Option[Int],
    tokensPurchasedPrice: Option[Double],
    now: DateTime
  ): DBIO[Unit] =
    // Each entry names the table, the kind of change and the written column values. The purchase
    // fields stay Options, so a participation that bought nothing passes None.
    logChange(classGroupParticipants.baseTableRow.tableName, "I", now,
      "os_id" -> userId, "zaj_cyk_id" -> courseUnitId, "gr_nr" -> classGroupNo, "tzet_kod" -> tokenTypeId,
      "zet_wydane" -> tokensSpent, "zet_kupione" -> tokensPurchased, "zet_kupione_cena" -> tokensPurchasedPrice)

  protected def onClassGroupParticipantUpdated(userId: UserId, courseUnitId: CourseUnitId, classGroupNo: ClassGroupNo,
                                               now: DateTime): DBIO[Unit] =
    logChange(classGroupParticipants.baseTableRow.tableName, "U", now,
      "os_id" -> userId, "zaj_cyk_id" -> courseUnitId, "gr_nr" -> classGroupNo)

  protected def onClassGroupParticipantRemoved(userId: UserId, courseUnitId: CourseUnitId, now: DateTime): DBIO[Unit] =
    logChange(classGroupParticipants.baseTableRow.tableName, "D", now, "os_id" -> userId, "zaj_cyk_id" -> courseUnitId)

  protected def onCourseStudentInserted(userId: UserId, courseId: CourseId, termId: TermId, now: DateTime): DBIO[Unit] =
    // The status logged is always RegisteredInOtherWay, the same status registerCourseStudent uses
    // when it reinstates a row.
    logChange(coursesStudents.baseTableRow.tableName, "I", now,
      "os_id" -> userId, "prz_kod" -> courseId, "cdyd_kod" -> termId,
      "status_rej" -> CourseStudentRegistrationStatus.RegisteredInOtherWay.nativeCode)

  protected def onCourseStudentUpdated(userId: UserId, courseId: CourseId, termId: TermId,
                                       registrationStatus: CourseStudentRegistrationStatus, now: DateTime): DBIO[Unit] =
    logChange(coursesStudents.baseTableRow.tableName, "U", now,
      "os_id" -> userId, "prz_kod" -> courseId, "cdyd_kod" -> termId, "status_rej" -> registrationStatus.nativeCode)

  protected def onCourseProgrammeStudentInserted(userId: UserId, courseId: CourseId, termId: TermId,
                                                 programmeStudentId: ProgrammeStudentId,
                                                 stageStudentId: Option[StageStudentId], now: DateTime): DBIO[Unit] =
    logChange(coursesProgrammesStudents.baseTableRow.tableName, "I", now,
      "os_id" -> userId, "prz_kod" -> courseId, "cdyd_kod" -> termId, "prgos_id" -> programmeStudentId,
      "etpos_id" -> stageStudentId)

  protected def onCourseProgrammeStudentRemoved(userId: UserId, courseId: CourseId, termId: TermId,
                                                programmeStudentId: ProgrammeStudentId, now: DateTime): DBIO[Unit] =
    logChange(coursesProgrammesStudents.baseTableRow.tableName, "D", now,
      "os_id" -> userId, "prz_kod" -> courseId, "cdyd_kod" -> termId, "prgos_id" -> programmeStudentId)

  /**
   * Each removed link has written its own change-log entry.
   */
  protected def onCourseProgrammeStudentsRemoved(userId: UserId, courseId: CourseId, termId: TermId,
                                                 now: DateTime): DBIO[Unit] = done
}
