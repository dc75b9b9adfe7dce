/*
 * Cleans up students' token registration wishes for one registration, depending on its current
 * round state. cleanupTokenRegistration reads the state and then either fails, prunes each
 * student's wishes, or clears all token registrations. During a break, cleanupRegistrations loads
 * the class groups, the students' current registrations and the effective students once. It then
 * rewrites each student's wishes against what that student now holds and passes every result to
 * pruneAndStore. pruneAndStore drops references to class groups absent from the loaded map and
 * writes only records that changed.
 */
package pl.edu.velvaro.rejestracje.core.runner.token

import scala.concurrent.{ExecutionContext, Future}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ClassGroupNo, CourseUnitId, RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage.StudentTokenRegistration
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

/**
 * The implicit execution context drives every future transformation; the class holds no state of
 * its own.
 */
class TokenRegistrationCleanup(database: Database, dataStorage: DataStorage)
                              (implicit executionContext: ExecutionContext) {

  def cleanupTokenRegistration(registrationId: RegistrationId): Future[Ack] = {
    // A missing state record becomes UndefinedRegistration, so it reaches the catch-all branch and
    // clears storage instead of failing.
    dataStorage.loadTokenRegistrationState(registrationId)
      .map(_.state)
      .recover { case _: NoSuchElementException => RegistrationState.UndefinedRegistration }
      .flatMap {
        case RegistrationState.MicroRound =>
          // Thrown inside flatMap, so the caller gets a failed future carrying
          // IllegalStateException and no storage is touched.
          throw new IllegalStateException("MicroRound is active")

        case RegistrationState.MicroBreak =>
          cleanupRegistrations(registrationId)

        case _ =>
          // Any other state, a missing one included, removes the registration's token data
          // wholesale rather than pruning it.
          dataStorage.clearTokenRegistrations(registrationId)
      }
  }

  protected def cleanupRegistrations(registrationId: RegistrationId): Future[Ack.type] = {
    // The three loads run one after another; the yield builds yet another future, giving
    // Future[Future[Ack]], which the flatMap(identity) at the end flattens.
    for {
      classGroups <- database.loadClassGroups(registrationId)
      registeredStudents <- database.loadRegisteredStudents(registrationId)
      effectiveStudents <- dataStorage.loadEffectiveStudentsForTokenRegistration(registrationId)
    } yield {
      // Registered students are processed concurrently; a student without a stored record starts
      // from StudentTokenRegistration.empty, and pruneAndStore compares the result against that.
      val registeredFuture = Future.traverse(registeredStudents) { case (userId, registered) =>
        dataStorage.loadStudentTokenRegistration(userId, registrationId)
          .recover { case _: NoSuchElementException => StudentTokenRegistration.empty }
          .flatMap { studentTokenRegistration =>
            val newWantRegister = studentTokenRegistration.wantRegister
              .transform { (courseUnitId, desiredClassGroups) =>
                // Drops wished course units the student is already registered to, e.g. registered
                // Map(cu1 -> 2) removes cu1 from the wish; an entry left with no course units is
                // removed by the filter below.
                val newCourseUnits = desiredClassGroups.courseUnits
                  .filterKeys(!registered.contains(_))

                desiredClassGroups.copy(
                  courseUnits = newCourseUnits
                )
              }.filter { case (_, desiredClassGroups) =>
              desiredClassGroups.courseUnits.nonEmpty
            }
            // keep exchanges away from a held class group to one not held yet,
            // within the same course unit or into a course unit the student is not registered to
            val newWantExchange = studentTokenRegistration.wantExchange
              .filter { wantExchange =>
                // With registered Map(cu1 -> 2), an exchange cu1/2 to cu1/3 is kept, cu1/1 to
                // cu1/3 is dropped because group 1 is not held, and cu1/2 to cu2/1 is kept since
                // cu2 is not registered.
                registered.get(wantExchange.sourceCourseUnitId).contains(wantExchange.sourceClassGroupNo) &&
                  !registered.get(wantExchange.targetCourseUnitId).contains(wantExchange.targetClassGroupNo) &&
                  (wantExchange.sourceCourseUnitId == wantExchange.targetCourseUnitId || !registered.contains(wantExchange.targetCourseUnitId))
              }
            // Intersecting as pairs keeps an unregister only when both the course unit and the
            // exact class group match what the student holds.
            val newWantUnregister = (studentTokenRegistration.wantUnregister.toSet & registered.toSet).toMap
            val newStudentTokenRegistration = studentTokenRegistration.copy(
              wantRegister = newWantRegister,
              wantExchange = newWantExchange,
              wantUnregister = newWantUnregister
            )
            pruneAndStore(registrationId, userId, studentTokenRegistration, newStudentTokenRegistration, classGroups)
          }
      }

      // Effective students holding no registration keep their register wishes but lose exchanges
      // and unregisters; unlike the branch above, a missing record here fails the whole future.
      val unregisteredFuture = Future.traverse(effectiveStudents -- registeredStudents.keySet) { userId =>
        dataStorage.loadStudentTokenRegistration(userId, registrationId)
          .flatMap { studentTokenRegistration =>
            val newStudentTokenRegistration = studentTokenRegistration.copy(
              wantExchange = Seq.empty,
              wantUnregister = Map.empty
            )

            pruneAndStore(registrationId, userId, studentTokenRegistration, newStudentTokenRegistration, classGroups)
          }
      }

      // Both batches run in parallel; zip fails if either fails, and the per-student results are
      // discarded.
      registeredFuture
        .zip(unregisteredFuture)
        .map(_ => Ack)
    }
  }.flatMap(identity)

  protected def pruneAndStore(
    registrationId: RegistrationId,
    userId: UserId,
    oldStudentTokenRegistration: StudentTokenRegistration,
    currentStudentTokenRegistration: StudentTokenRegistration,
    classGroups: Map[CourseUnitId, Set[ClassGroupNo]]
  ): Future[Ack] = {
    // prune wantRegister
    // remove non-existing class groups and course units with no class groups left
    val newWantRegister = currentStudentTokenRegistration.wantRegister
      .transformValues { desiredClassGroups =>
        val newCourseUnits = desiredClassGroups.courseUnits
          .transform { (courseUnitId, classGroupNos) =>
            // Keeps only class group numbers present in the loaded map; a course unit missing from
            // it yields an empty set and is dropped below. E.g. classGroups Map(cu1 -> Set(1, 2))
            // turns cu1 -> Set(2, 3) into Set(2).
            classGroupNos.filter(classGroups.getOrElse(courseUnitId, Set.empty).contains)
          }.filter { case (_, classGroupNos) =>
          classGroupNos.nonEmpty
        }

        desiredClassGroups.copy(
          courseUnits = newCourseUnits
        )
      }.filter { case (_, desiredClassGroups) =>
      desiredClassGroups.courseUnits.nonEmpty
    }

    // prune wantExchange
    // remove exchanges with non-existing source/target class groups
    // remove exchanges for non-existing target course units
    val newWantExchanges = currentStudentTokenRegistration.wantExchange
      .filter { wantExchange =>
        classGroups.getOrElse(wantExchange.sourceCourseUnitId, Set.empty).contains(wantExchange.sourceClassGroupNo) &&
          classGroups.getOrElse(wantExchange.targetCourseUnitId, Set.empty).contains(wantExchange.targetClassGroupNo)
      }

    // prune wantUnregister
    // remove unregisters for non-existing course units/class groups
    val newWantUnregister = currentStudentTokenRegistration.wantUnregister
      .filter { case (courseUnitId, classGroupNo) =>
        classGroups.getOrElse(courseUnitId, Set.empty).contains(classGroupNo)
      }

    val newStudentTokenRegistration = currentStudentTokenRegistration.copy(
      wantRegister = newWantRegister,
      wantExchange = newWantExchanges,
      wantUnregister = newWantUnregister
    )

    // Compared with the record as loaded rather than the pre-pruned one, so a write happens
    // whenever either stage changed something and is skipped otherwise.
    if (newStudentTokenRegistration != oldStudentTokenRegistration) {
      dataStorage.setStudentTokenRegistration(userId, registrationId, newStudentTokenRegistration)
    } else {
      Future.successful(Ack)
    }
  }
}
