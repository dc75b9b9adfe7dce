/*
 * Checks one token-registration action of a student against the open micro round and the student's
 * current groups, applies it to the student's stored token wishes, and adjusts per-group stats by
 * the difference. The actor starts run() when constructed and pipes the result to itself. run
 * loads the state, rounds, registered groups, course editions and current wishes, and computes the
 * new wishes with change. It then reloads the state for checkVersion, saves only if something
 * changed, and finally calls updateStats.
 */
package pl.edu.velvaro.rejestracje.core.student

import scala.concurrent.Future

import akka.actor.ActorRef
import akka.pattern.pipe

import pl.edu.velvaro.rejestracje.core.Common.{Ack, ClassGroupKey, CourseEditionKey}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.TokenRegistrationCapabilities
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.student.RegistrationWorker.Exceptions._
import pl.edu.velvaro.rejestracje.core.student.RegistrationWorker.{checkVersion, openCapabilities, withPreference}
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction._

object TokenRegistrationWorker {
  object Exceptions {
    /**
     * The class group has no free place left. RegistrationException is sealed in its own file, so
     * this is an IllegalStateException, which the service also answers with 400.
     */
    case class ClassGroupLimitE() extends IllegalStateException("Class group limit reached")
  }
}

/**
 * Records one token request of a student for the next computation of a micro-round registration,
 * if the micro round in progress allows it.
 */
class TokenRegistrationWorker(
  userId: UserId,
  action: TokenRegistrationAction,
  origin: ActorRef,
  database: Database,
  dataStorage: DataStorage
) extends RegistrationWorker(origin) {
  import context.dispatcher

  // Because this runs in the constructor, work begins as soon as the actor exists; success arrives
  // here as Ack, failure as akka Status.Failure.
  run() pipeTo self

  def run(): Future[Ack] = {
    val registrationId = action.registrationId
    for {
      state <- dataStorage.loadTokenRegistrationState(registrationId)
      capabilities = openCapabilities(state)
      rounds <- database.loadRegistrationRounds(registrationId)
      registered <- database.loadRegisteredStudents(registrationId).map(_.getOrElse(userId, Map.empty))
      // Maps each unit the action touches to its course edition key; exchanges touch two units,
      // which may share one edition.
      editions <- Future.traverse(courseUnits)(id => database.loadCourseUnit(id).map(unit =>
        id -> CourseEditionKey(unit.courseId, unit.termId))).map(_.toMap)
      // A student with no stored token registration starts from the empty one, so the first wish
      // creates it.
      registration <- dataStorage.loadStudentTokenRegistration(userId, registrationId).recover {
        case _: NoSuchElementException => StudentTokenRegistration.empty
      }
      // No round matching the capabilities' round id, or a round without a limit, gives None.
      limit = rounds.find(_.id == capabilities.registrationRoundId).flatMap(_.preferencesLimit)
      changed = change(registration, capabilities, editions, registered, limit)
      // The state is reloaded after all computation and compared with the first load by
      // checkVersion before anything is written.
      current <- dataStorage.loadTokenRegistrationState(registrationId)
      _ = checkVersion(state, current)
      // Nothing is written when the action changes nothing; otherwise the saved version is one
      // above the loaded one, e.g. version 4 is saved as 5.
      _ <- if (changed == registration) Future.successful(Ack)
           else dataStorage.setStudentTokenRegistration(userId, registrationId, changed.copy(version = registration.version + 1))
      // Runs only after a successful save, since a failed future stops the for-comprehension.
      _ <- updateStats(registrationId, registration, changed)
    } yield Ack
  }

  /**
   * Exchange actions need both source and target units; every other action uses its class group
   * key's unit.
   */
  def courseUnits: Seq[CourseUnitId] = action match {
    case WantExchange(_, source, target, _) => Seq(source.courseUnitId, target.courseUnitId)
    case AbandonExchange(_, source, target) => Seq(source.courseUnitId, target.courseUnitId)
    case _ => Seq(action.classGroupKey.courseUnitId)
  }

  /**
   * Pure apart from throwing: returns the updated registration, or throws the exception matching
   * the rule the action breaks.
   */
  def change(
    registration: StudentTokenRegistration,
    capabilities: TokenRegistrationCapabilities,
    editions: Map[CourseUnitId, CourseEditionKey],
    registered: Map[CourseUnitId, ClassGroupNo],
    limit: Option[Int]
  ): StudentTokenRegistration = {
    // A course or term missing from the capabilities counts as unavailable. editions(courseUnitId)
    // throws for an unloaded unit, which run avoids by loading every unit from courseUnits.
    def isAvailable(courseUnitId: CourseUnitId) = {
      val edition = editions(courseUnitId)
      capabilities.courses.get(edition.courseId).flatMap(_.get(edition.termId)).exists(_.isAvailable)
    }
    // True only when the student is in exactly that group of the unit.
    def isRegistered(key: ClassGroupKey) = registered.get(key.courseUnitId).contains(key.classGroupNo)

    action match {
      case WantRegister(_, key, priority, courseLink) =>
        if (!isAvailable(key.courseUnitId)) throw RegistrationDisabledException()
        // Any group held in the unit blocks the wish, not just the requested one.
        if (registered.contains(key.courseUnitId)) throw AlreadyRegisteredException()
        val editionKey = editions(key.courseUnitId)
        val edition = registration.wantRegister.getOrElse(editionKey, StudentTokenRegistrationCourseEdition.empty)
        val groups = withPreference(edition.courseUnits.getOrElse(key.courseUnitId, Seq.empty), key.classGroupNo, priority, limit)
        // A new courseLink replaces the stored one; None keeps it.
        registration.copy(wantRegister = registration.wantRegister + (editionKey -> edition.copy(
          courseLink = courseLink.orElse(edition.courseLink),
          courseUnits = edition.courseUnits + (key.courseUnitId -> groups))))

      case AbandonRegister(_, key) =>
        val editionKey = editions(key.courseUnitId)
        // Removal prunes upward so no empty entries remain: e.g. dropping group 2 from a unit
        // whose list is only [2] removes the unit, and the edition too if that was its only unit.
        // An absent edition leaves the map unchanged.
        val wantRegister = registration.wantRegister.get(editionKey).fold(registration.wantRegister) { edition =>
          val groups = edition.courseUnits.getOrElse(key.courseUnitId, Seq.empty).filterNot(_ == key.classGroupNo)
          val courseUnits =
            if (groups.isEmpty) edition.courseUnits - key.courseUnitId
            else edition.courseUnits + (key.courseUnitId -> groups)
          if (courseUnits.isEmpty) registration.wantRegister - editionKey
          else registration.wantRegister + (editionKey -> edition.copy(courseUnits = courseUnits))
        }
        registration.copy(wantRegister = wantRegister)

      case WantExchange(_, source, target, priority) =>
        if (!isRegistered(source)) throw NotRegisteredException()
        if (isRegistered(target)) throw AlreadyRegisteredException()
        // The target unit must be open; when moving to another unit, the student must hold no
        // group there. Same-unit swaps pass because the only held group is the source.
        if (!isAvailable(target.courseUnitId) ||
            (source.courseUnitId != target.courseUnitId && registered.contains(target.courseUnitId)))
          throw ExchangeDisabledException()
        val exchange = StudentTokenRegistrationExchange(
          source.courseUnitId, source.classGroupNo, target.courseUnitId, target.classGroupNo)
        registration.copy(wantExchange = withPreference(registration.wantExchange, exchange, priority, limit))

      case AbandonExchange(_, source, target) =>
        // Abandoning an exchange that was never wished is a no-op.
        registration.copy(wantExchange = registration.wantExchange.filterNot(_ == StudentTokenRegistrationExchange(
          source.courseUnitId, source.classGroupNo, target.courseUnitId, target.classGroupNo)))

      case WantUnregister(_, key) =>
        if (!isRegistered(key)) throw NotRegisteredException()
        if (!isAvailable(key.courseUnitId)) throw UnregistrationDisabledException()
        // The map is keyed by unit, so another unregister wish for the same unit replaces the
        // stored group.
        registration.copy(wantUnregister = registration.wantUnregister + (key.courseUnitId -> key.classGroupNo))

      case AbandonUnregister(_, key) =>
        // The pair is removed only if its stored group equals the key's group.
        registration.copy(wantUnregister = registration.wantUnregister.filterNot(_ == (key.courseUnitId -> key.classGroupNo)))
    }
  }

  /**
   * Sends only deltas: added register wishes, unregister wishes and exchanges increase their
   * counts, removed ones decrease them. diff is multiset difference, so groups [(U,1),(U,2)]
   * before and [(U,2),(U,3)] after give one increase for (U,3) and one decrease for (U,1).
   */
  def updateStats(registrationId: RegistrationId, before: StudentTokenRegistration, after: StudentTokenRegistration): Future[Ack] = {
    def groups(registration: StudentTokenRegistration) = for {
      edition <- registration.wantRegister.values.toSeq
      (courseUnitId, classGroupNos) <- edition.courseUnits
      classGroupNo <- classGroupNos
    } yield (courseUnitId, classGroupNo)
    def register(wishes: Seq[(CourseUnitId, ClassGroupNo)], increase: Boolean, isWantUnregister: Boolean) =
      wishes.map { case (courseUnitId, classGroupNo) =>
        dataStorage.addTokenRegistrationStats(registrationId, courseUnitId, classGroupNo, increase, isWantUnregister)
      }
    def exchange(exchanges: Seq[StudentTokenRegistrationExchange], doAdd: Boolean) = exchanges.map { e =>
      dataStorage.addTokenExchangeStats(registrationId, e.targetCourseUnitId, e.targetClassGroupNo,
        e.sourceCourseUnitId, e.sourceClassGroupNo, doAdd)
    }
    // All storage calls start at once with no order among them; the result fails if any call
    // fails.
    Future.sequence(
      register(groups(after).diff(groups(before)), increase = true, isWantUnregister = false) ++
      register(groups(before).diff(groups(after)), increase = false, isWantUnregister = false) ++
      register(after.wantUnregister.toSeq.diff(before.wantUnregister.toSeq), increase = true, isWantUnregister = true) ++
      register(before.wantUnregister.toSeq.diff(after.wantUnregister.toSeq), increase = false, isWantUnregister = true) ++
      exchange(after.wantExchange.diff(before.wantExchange), doAdd = true) ++
      exchange(before.wantExchange.diff(after.wantExchange), doAdd = false)
    ).map(_ => Ack)
  }
}
