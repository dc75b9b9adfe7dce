/*
 * Drives the registration of one exam as an actor built on RegistrationRunner: its state is loaded
 * from and flushed to DataStorage, and onStateChange sends it to examRegistrationRunners.
 * migrateThen and loadDataThen each start a future, pipe its reply back to this actor and continue
 * with next only on the expected message. loadDataThen is what fills exam and examGroups, which
 * every timing and capability method below reads. processRegistrationsThen joins the stored
 * requests with the current enrolments, has the compute worker resolve them, and writes the
 * results to the database before continuing.
 */
package pl.edu.velvaro.rejestracje.core.runner.exam

import java.util.concurrent.TimeUnit

import scala.concurrent.{ExecutionContext, Future}

import akka.actor.{ActorRef, Props}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.github.nscala_time.time.Imports._
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes.{Exam, ExamGroup}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.event.Events
import pl.edu.velvaro.rejestracje.core.migration.MigrationWorker
import pl.edu.velvaro.rejestracje.core.runner.{RegistrationRunner, RegistrationState}
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.runner.compute.RegistrationComputerWorker.{ExamComputeRequest, ExamComputeResult}
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage._
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

/**
 * Exam registration runner: the exam's registration period is its one round. Micro rounds collect
 * the students' requests for groups and slots, which the compute worker resolves against the
 * slots' capacities and which are then written as enrolments.
 */
class ExamRegistrationRunner(
  examId: ExamId,
  examRegistrationRunners: ActorRef,
  migrationWorker: ActorRef,
  scheduler: ActorRef,
  registrationComputerWorker: ActorRef,
  database: Database,
  dataStorage: DataStorage,
  actorLookup: ActorLookup,
  clock: Clock,
  statsd: StatsDClient,
  config: Config
) extends RegistrationRunner[ExamRegistrationCapabilities](scheduler, actorLookup, clock) {
  import context.dispatcher

  val examConfig: Config = config.getConfig("registrations.exam")
  /**
   * Runs on the actor system's scheduler and on this actor's dispatcher, imported above. It is
   * implicit, so any call in this class that takes a Backoff implicitly receives it.
   */
  implicit val backoff: Backoff = new Backoff(examConfig.getConfig("backoff"))(context.system.scheduler, implicitly[ExecutionContext])

  log.info(s"Init ExamRegistrationRunner: $examId")
  // Called during construction, after examConfig and backoff above have been set.
  reboot()

  /**
   * Null until the reply of loadDataThen arrives; the methods below dereference exam and
   * examGroups without a check.
   */
  var exam: Exam = _
  var examGroups: Map[ExamGroupNo, ExamGroup] = _

  override def loadState(): Future[ExamRegistrationState] =
    dataStorage.loadExamRegistrationState(examId).recover {
      // A state never stored starts as undefined, with no dates or capabilities, not dirty, at
      // epoch 0 and version 0; any other load failure is passed on.
      case _: NoSuchElementException => ExamRegistrationState(UndefinedRegistration, None, None, None, false, 0, 0)
    }

  override def flushState(): Future[Ack] = dataStorage.setExamRegistrationState(examId, registrationState)

  /**
   * Only the state, its dates and its epoch are sent; the capabilities are not part of the
   * notification.
   */
  override def onStateChange(): Unit =
    examRegistrationRunners ! Events.NotifyById(examId, NotificationMessages.ExamRegistrationState(
      examId, registrationState.state, registrationState.start, registrationState.end, registrationState.epoch))

  override def migrateThen(next: => Unit): Unit = actorBackoff("Migrate", () => {
    // The reply, or the ask's failure after ten minutes, is piped to this actor; only
    // MigrationDone leads to next.
    implicit val timeout: Timeout = Timeout(10, TimeUnit.MINUTES)
    (migrationWorker ? MigrationWorker.MigrateExam(examId)).pipeTo(self)(self)
  }) {
    case MigrationWorker.MigrationDone => next
  }

  /**
   * zip turns both loads into one message, a tuple, and fails if either load fails.
   */
  override def loadDataThen(next: => Unit): Unit = actorBackoff("Load data", () =>
    database.loadExam(examId).zip(database.loadExamGroups(examId)).pipeTo(self)(self)
  ) {
    // @unchecked because the map's type arguments are erased, so the match can only check that the
    // second element is a Map.
    case (exam: Exam, examGroups: Map[ExamGroupNo, ExamGroup] @unchecked) =>
      this.exam = exam
      this.examGroups = examGroups
      next
  }

  /**
   * Both bounds are inclusive and both must be set. Example: with start 10:00 and end 12:00, at
   * 12:00 isOpen and allFinished are both true, and at 10:00 isOpen and allPending are both true.
   */
  def isOpen(when: DateTime): Boolean =
    exam.registrationStart.exists(_ <= when) && exam.registrationEnd.exists(when <= _)

  /**
   * Either date missing makes the registration undefined; a missing date also makes the predicates
   * below that test it false.
   */
  override def allUndefined(): Boolean = exam.registrationStart.isEmpty || exam.registrationEnd.isEmpty
  override def allPending(when: DateTime): Boolean = exam.registrationStart.exists(when <= _)
  override def allFinished(when: DateTime): Boolean = exam.registrationEnd.exists(_ <= when)
  override def anyActive(when: DateTime): Boolean = isOpen(when)
  /**
   * nextStart gives the start only while it has not passed; previousEnd gives the end only once it
   * has been reached.
   */
  override def nextStart(when: DateTime): Option[DateTime] = exam.registrationStart.filter(when <= _)
  override def previousEnd(when: DateTime): Option[DateTime] = exam.registrationEnd.filter(_ <= when)

  /**
   * The first micro round lasts firstRoundCalibration times longer, as for token registrations;
   * without a length the micro round lasts until the registration ends.
   */
  override def microRoundLength(when: DateTime): Duration = exam.microRoundLength match {
    // registrationStart.get below needs the start to be set whenever a round length is.
    case Some(length) =>
      val calibration = exam.firstRoundCalibration.getOrElse(1L)
      val start = exam.registrationStart.get
      // The test is strict at the start. Example: with length 5 min, calibration 3 and start
      // 10:00, at 10:05 the round lasts 15 min, but at exactly 10:00 or from 10:15 on it lasts 5
      // min. A missing calibration counts as 1, which makes both branches equal.
      if (start < when && when < start + length * calibration) length * calibration else length
    // Needs registrationEnd to be set; the round then runs from when up to the registration's end.
    case None => new Duration(when, exam.registrationEnd.get)
  }

  /**
   * Without a break length, micro rounds follow each other with no break.
   */
  override def microBreakLength(when: DateTime): Duration = exam.microBreakLength.getOrElse(org.joda.time.Duration.ZERO)

  override def registrationStateAfterMicroRound(microBreakStart: DateTime, microBreakEnd: DateTime): RegistrationState =
    // The break's end decides the next state: still open gives MicroBreak, past the end gives
    // FinishedRegistration, and otherwise (a date unset, or the break ending before the start)
    // SuspendedRegistration.
    if (isOpen(microBreakEnd)) MicroBreak
    else if (allFinished(microBreakEnd)) FinishedRegistration
    else SuspendedRegistration

  /**
   * A deadline that is not set forbids the action, as in ExamCleanup.
   */
  override def microRoundCapabilities(when: DateTime): ExamRegistrationCapabilities = ExamRegistrationCapabilities(
    canRegister = exam.registerUntil.exists(when < _),
    canExchange = exam.exchangeUntil.exists(when < _),
    canUnregister = exam.unregisterUntil.exists(when < _),
    hasAccess = true,
    groups = examGroups.transformValues { group =>
      // A group can be registered to only if its own start is unset or reached and its
      // registerUntil is set and still ahead. The group flags do not depend on the exam-level
      // flags.
      ExamGroupRegistrationCapabilities(
        group.number,
        canRegister = group.registrationStart.forall(_ <= when) && group.registerUntil.exists(when < _),
        canUnregister = group.unregisterUntil.exists(when < _),
        hasAccess = true
      )
    }
  )

  /**
   * These hooks only log; the database writes happen in processRegistrationsThen.
   */
  override def onStartMicroRound(): Unit = log.debug("onStartMicroRound()")
  override def onContinueMicroRound(): Unit = log.debug("onContinueMicroRound()")
  override def onStopMicroRound(): Unit = log.debug("onStopMicroRound()")
  override def onFinalizeMicroRound(): Unit = log.debug("onFinalizeMicroRound()")

  override def processRegistrationsThen(next: => Unit): Unit = actorBackoff("Process registrations", () => {
    // This timeout bounds the ask to the compute worker below.
    implicit val timeout: Timeout = Timeout(30, TimeUnit.SECONDS)
    (for {
      registrations <- dataStorage.loadExamRegistrations(examId)
      enrollments <- database.loadExamEnrollments(examId)
      // One entry per user; if a user has several enrolment rows, toMap keeps the last one.
      registered = enrollments.map(e => e.userId -> (e.examGroupNo, e.examSlotNo)).toMap
      // Exchange and unregister requests of users with no enrolment are dropped here, while
      // register requests go through unfiltered. A reply of any other type fails mapTo.
      result <- (registrationComputerWorker ? ExamComputeRequest(
        registered,
        registrations.wantRegister,
        registrations.wantExchange.filterKeys(registered.contains),
        registrations.wantUnregister.filter(registered.contains),
        examGroups.transformValues(group => Utils.orderSlots(group.slotsCount, group.capacity))
      )).mapTo[ExamComputeResult]
      // Completes with Ack even when single writes fail, because performRegistration logs them and
      // goes on.
      ack <- performRegistration(result)
    } yield ack).pipeTo(self)(self)
  }) {
    case Ack => next
  }

  /**
   * Unregistrations first, then exchanges, then registrations, so seats freed by one step are free
   * for the next. A failed write is logged and the others go on.
   */
  def performRegistration(result: ExamComputeResult): Future[Ack] = {
    // foldLeft chains the writes so that each starts after the previous one completes, and n
    // counts successes only. Example: three items with the second failing give 2, which is also
    // the count sent to statsd under exam.results.<kind>. Within one kind, writes follow the set's
    // iteration order.
    def sequentially[T](items: Set[T], kind: String)(write: T => Future[Ack]): Future[Int] =
      items.foldLeft(Future.successful(0)) { (done, item) =>
        done.flatMap(n => write(item).map(_ => n + 1).recover {
          case e => log.warning(s"$kind of $item failed: $e"); n
        })
      }.andThen { case scala.util.Success(n) => statsd.count(s"exam.results.$kind", n) }

    for {
      // Each later kind starts only after every write of the previous kind has completed.
      _ <- sequentially(result.toUnregister, "unregister") { case (userId, group, slot) =>
        database.unregisterStudentFromExam(userId, examId, group, slot)
      }
      _ <- sequentially(result.toExchange, "exchange") { case (userId, (sourceGroup, sourceSlot), (targetGroup, targetSlot)) =>
        database.exchangeStudentExamSlot(userId, examId, sourceGroup, sourceSlot, targetGroup, targetSlot)
      }
      _ <- sequentially(result.toRegister, "register") { case (userId, group, slot) =>
        database.registerStudentToExam(userId, examId, group, slot)
      }
    } yield Ack
  }

  override def statsWorkerProps(): Props = Props(classOf[ExamRegistrationStatsWorker], examId, dataStorage, statsd)
}
