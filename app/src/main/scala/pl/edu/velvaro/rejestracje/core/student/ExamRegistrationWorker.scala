/*
 * Applies one exam action of a student to the stored request and keeps the per-slot statistics in
 * step with it. run loads the exam's registration state, the exam, its students and the student's
 * stored registration, and lets change compute the new registration from the action. It then
 * reloads the state and passes both loads to checkVersion before any write. A changed registration
 * is written with its version raised by one, and updateStats adds or removes one stats entry per
 * difference. The Ack or failure is piped to self.
 */
package pl.edu.velvaro.rejestracje.core.student

import scala.concurrent.Future

import akka.actor.ActorRef
import akka.pattern.pipe

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes.Exam
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage.StudentExamRegistration
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.ExamRegistrationCapabilities
import pl.edu.velvaro.rejestracje.core.student.RegistrationWorker.Exceptions._
import pl.edu.velvaro.rejestracje.core.student.RegistrationWorker.{checkVersion, openCapabilities, withPreference}
import pl.edu.velvaro.rejestracje.core.student.action.exam.ExamRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.action.exam.ExamRegistrationAction._

/**
 * Records one exam request of a student for the next computation, if the micro round in progress
 * allows it.
 */
class ExamRegistrationWorker(
  userId: UserId,
  action: ExamRegistrationAction,
  origin: ActorRef,
  database: Database,
  dataStorage: DataStorage
) extends RegistrationWorker(origin) {
  import context.dispatcher

  // run starts while the actor is constructed, and its outcome reaches this actor as a message:
  // Ack, or Status.Failure when any step fails.
  run() pipeTo self

  def run(): Future[Ack] = {
    val examId = action.examId
    for {
      state <- dataStorage.loadExamRegistrationState(examId)
      capabilities = openCapabilities(state)
      exam <- database.loadExam(examId)
      students <- database.loadStudentsForExam(examId)
      // A student with nothing stored starts from StudentExamRegistration.empty. Any other storage
      // failure fails run.
      registration <- dataStorage.loadStudentExamRegistration(userId, examId).recover {
        case _: NoSuchElementException => StudentExamRegistration.empty
      }
      // change throws when the action is refused, which fails the future before anything is
      // written.
      changed = change(registration, capabilities, exam, students.contains(userId))
      // The state is loaded a second time after change, so checkVersion can compare the state the
      // decision was made on with the current one.
      current <- dataStorage.loadExamRegistrationState(examId)
      _ = checkVersion(state, current)
      // An action that alters nothing leaves the stored version as it is. For example,
      // AbandonRegister of a key that is not in wantRegister changes nothing.
      _ <- if (changed == registration) Future.successful(Ack)
           else dataStorage.setStudentExamRegistration(userId, examId, changed.copy(version = registration.version + 1))
      // Stats compare the loaded registration with the changed one. The version bump does not
      // matter here, because only the lists and the unregister flag are compared.
      _ <- updateStats(examId, registration, changed)
    } yield Ack
  }

  /**
   * Apart from throwing, this returns the registration with exactly one of wantRegister,
   * wantExchange or isWantUnregister altered. The three Abandon cases run no checks at all.
   */
  def change(
    registration: StudentExamRegistration,
    capabilities: ExamRegistrationCapabilities,
    exam: Exam,
    isStudentOfExam: Boolean
  ): StudentExamRegistration = {
    // A group that is missing, or that has no access, yields None, so every exists check on it is
    // false.
    def group(examGroupNo: ExamGroupNo) = capabilities.groups.get(examGroupNo).filter(_.hasAccess)
    // This is a def, so NotRegisteredException is thrown only by the cases that read it: exchange
    // and unregister.
    def registered = registration.registered.getOrElse(throw NotRegisteredException())

    action match {
      case WantRegister(key, priority) =>
        // A register request needs all four of these: the student belongs to the exam, the exam
        // has access, the exam allows registering, and the target group allows registering.
        if (!isStudentOfExam || !capabilities.hasAccess || !capabilities.canRegister || !group(key.examGroupNo).exists(_.canRegister))
          throw RegistrationDisabledException()
        if (registration.registered.isDefined) throw AlreadyRegisteredException()
        // The stored key is key.withoutExam. withPreference receives the priority and the exam's
        // preferencesLimit.
        registration.copy(wantRegister = withPreference(registration.wantRegister, key.withoutExam, priority, exam.preferencesLimit))

      case AbandonRegister(key) =>
        // This removes every entry equal to the key. An absent key leaves the list unchanged.
        registration.copy(wantRegister = registration.wantRegister.filterNot(_ == key.withoutExam))

      case WantExchange(key, priority) =>
        val (examGroupNo, _) = registered
        if (!isStudentOfExam || !capabilities.hasAccess || !capabilities.canExchange ||
            !group(key.examGroupNo).exists(_.canRegister) || !group(examGroupNo).exists(_.canUnregister))
          throw ExchangeDisabledException()
        // Asking to exchange into the slot already held is refused as AlreadyRegisteredException.
        if (registered == key.withoutExam) throw AlreadyRegisteredException()
        registration.copy(wantExchange = withPreference(registration.wantExchange, key.withoutExam, priority, exam.preferencesLimit))

      case AbandonExchange(key) =>
        registration.copy(wantExchange = registration.wantExchange.filterNot(_ == key.withoutExam))

      case WantUnregister(_) =>
        val (examGroupNo, _) = registered
        // Unlike register and exchange, this case checks canUnregister but not
        // capabilities.hasAccess.
        if (!isStudentOfExam || !capabilities.canUnregister || !group(examGroupNo).exists(_.canUnregister))
          throw UnregistrationDisabledException()
        registration.copy(isWantUnregister = true)

      case AbandonUnregister(_) =>
        registration.copy(isWantUnregister = false)
    }
  }

  /**
   * Each element of a multiset difference becomes one stats call. For example, wantRegister going
   * from [a] to [a, b] gives a single add for b and no removals. All calls run at once, and any
   * failing call fails the result.
   */
  def updateStats(examId: ExamId, before: StudentExamRegistration, after: StudentExamRegistration): Future[Ack] = {
    def register(slots: Seq[(ExamGroupNo, ExamSlotNo)], doAdd: Boolean) = slots.map { case (group, slot) =>
      dataStorage.addRegistrationStats(examId, group, slot, doAdd, isWantUnregister = false)
    }
    // An exchange stat pairs each target slot with the slot held after the change. A student
    // holding no slot produces no exchange calls.
    def exchange(slots: Seq[(ExamGroupNo, ExamSlotNo)], doAdd: Boolean) = for {
      (groupOut, slotOut) <- after.registered.toSeq
      (groupIn, slotIn) <- slots
    } yield dataStorage.addExchangeStats(examId, groupIn, slotIn, groupOut, slotOut, doAdd)
    // This runs only when the unregister flag flipped. It adds when the flag became true and
    // subtracts when it became false.
    val unregister = for {
      (group, slot) <- after.registered.toSeq if before.isWantUnregister != after.isWantUnregister
    } yield dataStorage.addRegistrationStats(examId, group, slot, after.isWantUnregister, isWantUnregister = true)

    Future.sequence(
      register(after.wantRegister.diff(before.wantRegister), doAdd = true) ++
      register(before.wantRegister.diff(after.wantRegister), doAdd = false) ++
      exchange(after.wantExchange.diff(before.wantExchange), doAdd = true) ++
      exchange(before.wantExchange.diff(after.wantExchange), doAdd = false) ++
      unregister
    ).map(_ => Ack)
  }
}
