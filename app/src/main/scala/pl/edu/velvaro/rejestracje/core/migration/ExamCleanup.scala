/*
 * Reconciles every student's stored exam registration with the exam's current database state.
 * cleanupExam reads the exam's registration phase and either refuses (MicroRound), narrows the
 * student list and keeps phase capabilities (MicroBreak), or clears stored registrations and
 * rebuilds without capabilities. cleanupRegistrations loads exam, group, slot and enrollment data,
 * then rewrites enrolled and non-enrolled students concurrently. Each rewrite passes through
 * pruneAndStore, which drops references to vanished group/slot pairs and writes only when the
 * record changed.
 */
package pl.edu.velvaro.rejestracje.core.migration

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.ExamRegistrationCapabilities
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage.StudentExamRegistration
import pl.edu.velvaro.rejestracje.core.utils.Utils

class ExamCleanup(database: Database, dataStorage: DataStorage)
                 (implicit executionContext: ExecutionContext) {
  def cleanupExam(examId: ExamId): Future[Ack] = {
    // A missing state record is treated as UndefinedRegistration with no capabilities, so it takes
    // the final branch below.
    dataStorage
      .loadExamRegistrationState(examId)
      .map(state => (state.state, state.capabilities))
      .recover {
        case _: NoSuchElementException =>
          (RegistrationState.UndefinedRegistration, None)
      }
      .flatMap {
        case (RegistrationState.MicroRound, _) =>
          // Throwing inside flatMap yields a failed Future rather than an exception at the call
          // site.
          throw new IllegalStateException("MicroRound is active")
        // MicroBreak without capabilities does not match here and falls through to the clearing
        // branch.
        case (RegistrationState.MicroBreak, Some(capabilities)) =>
          for {
            _ <- cleanupStudents(examId)
            _ <- cleanupRegistrations(examId, Some(capabilities))
          } yield Ack
        case _ =>
          for {
            // Clearing runs before the rebuild, so for-comprehension ordering matters:
            // cleanupRegistrations then sees only what survived the clear.
            _ <- dataStorage.clearExamRegistrations(examId)
            _ <- cleanupRegistrations(examId, None)
          } yield Ack
      }
  }

  protected def cleanupStudents(examId: ExamId): Future[Ack.type] =
    for {
      // Stored registrations are trimmed to students the database still lists for the exam.
      userIds <- database.loadStudentsForExam(examId)
      _ <- dataStorage.retainExamRegistrationStudents(examId, userIds)
    } yield Ack

  protected def cleanupRegistrations(
      examId: ExamId,
      capabilities: Option[ExamRegistrationCapabilities]
  ): Future[Ack.type] =
    (for {
      examData <- database.loadExam(examId)
      examGroupsData <- database.loadExamGroups(examId)
      // The set of valid (group, slot) pairs is built from the keys of Utils.orderSlots per group,
      // e.g. a group with three slots contributes (g,s) for each key returned; pruneAndStore
      // filters against this set.
      examGroupsAndExamSlots <- database
        .loadExamGroups(examId)
        .map(
          _.toSeq
            .flatMap({
              case (examGroupNo, examGroup) =>
                Utils
                  .orderSlots(examGroup.slotsCount, examGroup.capacity)
                  .keySet
                  .map(examSlotNo => (examGroupNo, examSlotNo))
            })
            .toSet
        )
      // Students enrolled in another exam of the same report session are collected here; if
      // reportId or reportSessionNo is absent, the set is empty.
      mutualRegisteredStudents <- (for {
        reportId <- examData.reportId
        reportSessionNumber <- examData.reportSessionNo
      } yield
        database
          .loadExamsForReportSession(reportId, reportSessionNumber)
          .map(_ - examId)).getOrElse(Future.successful(Set.empty))
        .flatMap(mutualExams =>
          Future
            .traverse(mutualExams)(loadStudentsRegisteredForExam(_).map(_.keySet))
            .map(_.flatten))
      effectiveStudents <- dataStorage.loadEffectiveStudentsForExamRegistration(
        examId
      )
      studentsForExam <- database.loadStudentsForExam(examId)
      // Maps each enrolled student to their current (group, slot).
      registeredStudents <- loadStudentsRegisteredForExam(examId)
    } yield {
      // Registered and not registered students are processed concurrently.
      val registeredFuture = Future.traverse(registeredStudents) {
        // A student with no stored registration starts from StudentExamRegistration.empty.
        case (userId, registered) =>
          dataStorage
            .loadStudentExamRegistration(userId, examId)
            .recover {
              case _: NoSuchElementException =>
                StudentExamRegistration.empty
            }
            .flatMap { studentExamRegistration =>
              // When capabilities are absent, permission falls back to whether the exam or group
              // has a deadline set; with capabilities, the phase flags decide. Both checks also
              // require the student's current group to allow unregistering.
              val canExchange = studentsForExam.contains(userId) && capabilities
                .fold(examData.exchangeUntil.isDefined)(_.canExchange) &&
                capabilities.fold(
                  examGroupsData(registered._1).unregisterUntil.isDefined
                )(_.groups(registered._1).canUnregister)
              val canUnregister = studentsForExam
                .contains(userId) && capabilities
                .fold(examData.unregisterUntil.isDefined)(_.canUnregister) &&
                capabilities.fold(
                  examGroupsData(registered._1).unregisterUntil.isDefined
                )(_.groups(registered._1).canUnregister)
              // Exchange wishes are derived from the student's earlier wishes relative to the slot
              // actually held.
              val tempWantExchange = if (canExchange) {
                val preTempWantExchange = studentExamRegistration.registered match {
                  // Not registered before but enrolled in a wished slot: with priorities only
                  // better-ranked wishes stay, e.g. wantRegister [(1,1),(2,3),(1,2)] with
                  // enrollment (2,3) gives [(1,1)]; without priorities nothing stays.
                  case None if studentExamRegistration.wantRegister.contains(
                        registered
                      ) =>
                    if (examData.hasPriorities)
                      studentExamRegistration.wantRegister
                        .takeWhile(_ != registered)
                    else
                      Seq.empty
                  // Unwished enrollment: all registration wishes become exchange wishes.
                  case None =>
                    studentExamRegistration.wantRegister
                  // Same slot as before: exchange wishes are kept unchanged.
                  case Some(`registered`) =>
                    studentExamRegistration.wantExchange
                  // Moved into a slot that was an exchange wish: keep only wishes ranked above it,
                  // as above.
                  case _ if studentExamRegistration.wantExchange.contains(
                        registered
                      ) =>
                    if (examData.hasPriorities)
                      studentExamRegistration.wantExchange
                        .takeWhile(_ != registered)
                    else
                      Seq.empty
                  case _ =>
                    studentExamRegistration.wantExchange
                }
                // Only wishes for groups that currently allow registration survive.
                preTempWantExchange.filter({
                  case (examGroupNo, _) =>
                    capabilities
                      .fold(examGroupsData(examGroupNo).registerUntil.isDefined)(
                        _.groups(examGroupNo).canRegister
                      )
                })
              } else {
                Seq.empty
              }
              // preferencesLimit, when set, truncates the wish list to its first entries; an
              // unregister request survives only if unregistering is still permitted.
              val newStudentExamRegistration = studentExamRegistration.copy(
                registered = Some(registered),
                wantRegister = Seq.empty,
                wantExchange = examData.preferencesLimit
                  .fold(tempWantExchange)(tempWantExchange.take),
                isWantUnregister = canUnregister && studentExamRegistration.isWantUnregister
              )
              pruneAndStore(
                examId,
                userId,
                studentExamRegistration,
                newStudentExamRegistration,
                examGroupsAndExamSlots
              )
            }
      }
      // Students who are effective for the exam but hold no enrollment.
      val unregisteredFuture = Future.traverse(effectiveStudents -- registeredStudents.keySet) {
        userId =>
          dataStorage
            .loadStudentExamRegistration(userId, examId)
            .flatMap { studentExamRegistration =>
              // Enrollment in a mutual exam of the same report session blocks registration here.
              val canRegister = studentsForExam.contains(userId) && capabilities
                .fold(examData.registerUntil.isDefined)(_.canRegister) &&
                !mutualRegisteredStudents.contains(userId)
              val tempWantRegister = if (canRegister) {
                studentExamRegistration.wantRegister.filter({
                  case (examGroupNo, _) =>
                    capabilities
                      .fold(examGroupsData(examGroupNo).registerUntil.isDefined)(
                        _.groups(examGroupNo).canRegister
                      )
                })
              } else {
                Seq.empty
              }
              // Without an enrollment, exchange wishes and unregister requests are meaningless, so
              // they are cleared.
              val newStudentExamRegistration = studentExamRegistration.copy(
                registered = None,
                wantRegister =
                  examData.preferencesLimit.fold(tempWantRegister)(tempWantRegister.take),
                wantExchange = Seq.empty,
                isWantUnregister = false
              )
              pruneAndStore(
                examId,
                userId,
                studentExamRegistration,
                newStudentExamRegistration,
                examGroupsAndExamSlots
              )
            }
      }
      // Both traversals must finish; the outer flatMap(identity) flattens the nested Future
      // produced by the yield.
      registeredFuture.zip(unregisteredFuture).map(_ => Ack)
    }).flatMap(identity)

  protected def loadStudentsRegisteredForExam(
      examId: ExamId
  ): Future[Map[UserId, (ExamGroupNo, ExamSlotNo)]] =
    // If a user has several enrollments, toMap keeps the last one seen.
    database.loadExamEnrollments(examId).map(_.toSeq.map { examEnrollment =>
      examEnrollment.userId -> (examEnrollment.examGroupNo, examEnrollment.examSlotNo)
    }.toMap)

  protected def pruneAndStore(
      examId: ExamId,
      userId: UserId,
      oldStudentExamRegistration: StudentExamRegistration,
      currentStudentExamRegistration: StudentExamRegistration,
      examGroupsAndExamSlots: Set[(ExamGroupNo, ExamSlotNo)]
  ): Future[Ack] = {
    // A registration in a group/slot pair no longer present is dropped.
    val newRegistered = currentStudentExamRegistration.registered
      .filter(examGroupsAndExamSlots.contains)
    val newWantRegister = currentStudentExamRegistration.wantRegister
      .filter(examGroupsAndExamSlots.contains)
    val newWantExchange =
      // Exchange wishes require a surviving registration, so they are emptied once newRegistered
      // is None.
      if (newRegistered.isDefined)
        currentStudentExamRegistration.wantExchange
          .filter(examGroupsAndExamSlots.contains)
      else
      Seq.empty
    val newIsWantUnregister = currentStudentExamRegistration.isWantUnregister && newRegistered.isDefined

    val newStudentExamRegistration = currentStudentExamRegistration.copy(
      registered = newRegistered,
      wantRegister = newWantRegister,
      wantExchange = newWantExchange,
      isWantUnregister = newIsWantUnregister
    )

    // Comparing with the originally loaded record skips storage writes for unchanged students.
    if (newStudentExamRegistration != oldStudentExamRegistration) {
      dataStorage.setStudentExamRegistration(
        userId,
        examId,
        newStudentExamRegistration
      )
    } else Future.successful(Ack)
  }
}
