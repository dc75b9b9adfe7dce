/*
 * Keeps students' exam registration requests in three Cassandra tables through the phantom DSL.
 * There is one row per student and exam, a counter table holding a version for each such row, and
 * a counter table of per-slot statistics. The trait implements ExamRegistrationsStorage by
 * translating between these rows and the model types, and it takes the table handles from its
 * CassandraDataStorageBase self-type. Each registration write also increments the student's
 * version counter. Statistics are either adjusted one counter at a time or rebuilt from the stored
 * registrations by deleting an exam's counters and adding freshly computed sums.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.Future

import com.websudos.phantom.connectors.RootConnector
import com.websudos.phantom.dsl._

import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage

/**
 * Holds the row case classes, the table schemas and the query methods used by the storage trait
 * below.
 */
object CassandraExamRegistrationsStorage {
  /**
   * The group and slot lists are parallel. Readers pair them by position with zip, so group list
   * (1, 2) with slot list (3, 4) means slots (1, 3) and (2, 4), and only as many pairs as the
   * shorter list are read.
   */
  case class StudentExamRegistration(
    userId: Long, examId: Long,
    registeredGroupNo: Option[Long],
    registeredSlotNo: Option[Long],
    wantRegisterGroupNo: Seq[Long],
    wantRegisterSlotNo: Seq[Long],
    wantExchangeGroupNo: Seq[Long],
    wantExchangeSlotNo: Seq[Long],
    isWantUnregister: Boolean
  )

  /**
   * examId is the partition key and userId the clustering key, so all students of one exam share a
   * partition and each (exam, user) pair has at most one row.
   */
  class StudentExamRegistrations extends CassandraTable[ConcreteStudentExamRegistrations, StudentExamRegistration] {
    object examId extends LongColumn(this) with PartitionKey[Long]
    object userId extends LongColumn(this) with PrimaryKey[Long]
    object registeredGroupNo extends OptionalLongColumn(this)
    object registeredSlotNo extends OptionalLongColumn(this)
    object wantRegisterGroupNo extends ListColumn[ConcreteStudentExamRegistrations, StudentExamRegistration, Long](this)
    object wantRegisterSlotNo extends ListColumn[ConcreteStudentExamRegistrations, StudentExamRegistration, Long](this)
    object wantExchangeGroupNo extends ListColumn[ConcreteStudentExamRegistrations, StudentExamRegistration, Long](this)
    object wantExchangeSlotNo extends ListColumn[ConcreteStudentExamRegistrations, StudentExamRegistration, Long](this)
    object isWantUnregister extends BooleanColumn(this)

    /**
     * The arguments follow the case class order, userId first, not the order in which the columns
     * are declared.
     */
    override def fromRow(r: Row): StudentExamRegistration = {
      StudentExamRegistration(
        userId(r), examId(r), registeredGroupNo(r), registeredSlotNo(r),
        wantRegisterGroupNo(r), wantRegisterSlotNo(r),
        wantExchangeGroupNo(r), wantExchangeSlotNo(r), isWantUnregister(r)
      )
    }
  }

  abstract class ConcreteStudentExamRegistrations extends StudentExamRegistrations with RootConnector {
    def getByExamId(examId: Long): Future[List[StudentExamRegistration]] = {
      select.where(_.examId eqs examId).fetch()
    }

    /**
     * Uses an IN restriction on the partition key, so rows from several exams are read in one
     * query.
     */
    def getByExamIds(examIds: List[Long]): Future[List[StudentExamRegistration]] = {
      select.where(_.examId in examIds).fetch()
    }

    /**
     * one() yields None when the student has no row for this exam.
     */
    def getByUserAndExam(examId: Long, userId: Long): Future[Option[StudentExamRegistration]] = {
      select.where(_.userId eqs userId).and(_.examId eqs examId).one()
    }

    def getByUserAndSetOfExams(examIds: Set[Long], userId: Long): Future[List[StudentExamRegistration]] = {
      select.where(_.userId eqs userId).and(_.examId in examIds.toList).fetch()
    }

    /**
     * Removes a single student's row, addressed by the full primary key.
     */
    def removeByUsersAndExamId(examId: Long, userId: Long) = {
      delete.where(_.examId eqs examId).and(_.userId eqs userId).future()
    }

    /**
     * Deletes the whole exam partition; the version and statistics tables are not touched.
     */
    def removeByExamId(examId: Long) = {
      delete.where(_.examId eqs examId).future()
    }

    def removeByManyExamIds(examIds: List[Long]) = {
      delete.where(_.examId in examIds).future()
    }

    /**
     * A Cassandra UPDATE is an upsert, so this also creates a missing row. setTo replaces each
     * list whole instead of appending. The tuple order must match what fromModelToRawFields
     * produces.
     */
    def updateRegistration(
      data: (ExamId, UserId, Option[Long],
             Option[Long], List[Long], List[Long],
             List[Long], List[Long], Boolean)
    ) = {
      update.where(_.examId eqs data._1.value)
        .and(_.userId eqs data._2.value)
        .modify(_.registeredGroupNo setTo data._3)
        .and(_.registeredSlotNo setTo data._4)
        .and(_.wantRegisterGroupNo setTo data._5)
        .and(_.wantRegisterSlotNo setTo data._6)
        .and(_.wantExchangeGroupNo setTo data._7)
        .and(_.wantExchangeSlotNo setTo data._8)
        .and(_.isWantUnregister setTo data._9)
        .future()
    }
  }

  case class StudentExamRegistrationVersion(examId: Long, userId: Long, version: Long)

  /**
   * A counter table, so besides the key columns it holds only the counter. A row exists only after
   * its first increment, which means getVersion returns None for a student whose registration was
   * never written.
   */
  class StudentExamRegistrationVersions extends CassandraTable[ConcreteStudentExamRegistrationVersion, StudentExamRegistrationVersion] {
    object examId extends LongColumn(this) with PartitionKey[Long]
    object userId extends LongColumn(this) with PrimaryKey[Long]
    object version extends CounterColumn(this)

    override def fromRow(r: Row): StudentExamRegistrationVersion = {
      StudentExamRegistrationVersion(examId(r), userId(r), version(r))
    }
  }

  abstract class ConcreteStudentExamRegistrationVersion extends StudentExamRegistrationVersions with RootConnector {
    def getVersion(examId: Long, userId: Long): Future[Option[Long]] = {
      select(_.version).where(_.examId eqs examId).and(_.userId eqs userId).one()
    }

    def getVersions(examIds: Set[Long], userId: Long): Future[List[StudentExamRegistrationVersion]] = {
      select.where(_.examId in examIds.toList).and(_.userId eqs userId).fetch()
    }

    /**
     * Adds 1 to the counter, creating the row if absent. Counter increments are not idempotent, so
     * each call adds another 1.
     */
    def incrementVersion(examId: Long, userId: Long) = {
      update.where(_.examId eqs examId).and(_.userId eqs userId)
        .modify(_.version increment 1).future()
    }

    def removeByExamIds(examIds: List[Long]) = {
      delete.where(_.examId in examIds).future()
    }
  }

  case class ExamRegistrationStat(
    examId: Long,
    groupNo: Long,
    slotNo: Long,
    wantRegisterCount: Long,
    wantExchangeInCount: Long,
    wantExchangeOutCout: Long,
    wantUnregisterCount: Long,
    registeredCount: Long
  )

  /**
   * One counter row per (exam, group, slot), clustered by group and then slot inside the exam
   * partition.
   */
  class ExamRegistrationStats extends CassandraTable[ConcreteExamRegistrationStats, ExamRegistrationStat] {
    object examId extends LongColumn(this) with PartitionKey[Long]
    object groupNo extends LongColumn(this) with PrimaryKey[Long]
    object slotNo extends LongColumn(this) with PrimaryKey[Long]
    object wantRegisterCount extends CounterColumn(this)
    object wantExchangeInCount extends CounterColumn(this)
    object wantExchangeOutCout extends CounterColumn(this)
    object wantUnregisterCount extends CounterColumn(this)
    object registeredCount extends CounterColumn(this)

    override def fromRow(r: Row): ExamRegistrationStat = {
      ExamRegistrationStat(
        examId(r), groupNo(r), slotNo(r), wantRegisterCount(r),
        wantExchangeInCount(r), wantExchangeOutCout(r), wantUnregisterCount(r), registeredCount(r)
      )
    }
  }

  abstract class ConcreteExamRegistrationStats extends ExamRegistrationStats with RootConnector {
    def getStatsForExam(examId: Long): Future[List[ExamRegistrationStat]] = {
      select.where(_.examId eqs examId).fetch()
    }

    def deleteStatsForExam(examId: Long) = {
      delete.where(_.examId eqs examId).future()
    }

    def deleteStatsForManyExams(examIds: List[Long]) = {
      delete.where(_.examId in examIds).future()
    }

    /**
     * This method and the seven below change a single counter of one slot row by exactly 1.
     * Counters start from zero when the row is absent and can go below zero.
     */
    def incrementWantRegister(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantRegisterCount increment 1).future()
    }

    def decrementWantRegister(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantRegisterCount decrement 1).future()
    }

    def incrementWantExchangeIn(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantExchangeInCount increment 1).future()
    }

    def decrementWantExchangeIn(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantExchangeInCount decrement 1).future()
    }

    def incrementWantExchangeOut(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantExchangeOutCout increment 1).future()
    }

    def decrementWantExchangeOut(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantExchangeOutCout decrement 1).future()
    }

    def incrementWantUnregister(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantUnregisterCount increment 1).future()
    }

    def decrementWantUnregister(examId: Long, groupNo: Long, slotNo: Long) = {
      update.where(_.examId eqs examId).and(_.groupNo eqs groupNo).and(_.slotNo eqs slotNo)
        .modify(_.wantUnregisterCount decrement 1).future()
    }

    /**
     * Adds each count of the given stat to the counter of its slot.
     */
    def addCounts(stat: ExamRegistrationStat) = {
      // Increments all five counters by the stat's values in one statement. A zero value leaves
      // that counter unchanged, so only slots that actually appear get rows.
      update.where(_.examId eqs stat.examId).and(_.groupNo eqs stat.groupNo).and(_.slotNo eqs stat.slotNo)
        .modify(_.wantRegisterCount increment stat.wantRegisterCount)
        .and(_.wantExchangeInCount increment stat.wantExchangeInCount)
        .and(_.wantExchangeOutCout increment stat.wantExchangeOutCout)
        .and(_.wantUnregisterCount increment stat.wantUnregisterCount)
        .and(_.registeredCount increment stat.registeredCount).future()
    }
  }
}

/**
 * Needs a CassandraDataStorageBase for db and logIt; every public operation is wrapped in logIt
 * under its own name.
 */
trait CassandraExamRegistrationsStorage extends ExamRegistrationsStorage {
  this: CassandraDataStorageBase =>

  import CassandraExamRegistrationsStorage._
  import ExamRegistrationsStorage.{ExamRegistrations, ExamSlotRegistrationStats}

  /**
   * A model is built only when both the row and its version exist. Any other combination,
   * including a row with no version counter yet, gives StudentExamRegistration.empty. The Long
   * version is narrowed with toInt.
   */
  def fromCassandraToModel(
    cassandraRowOpt: Option[StudentExamRegistration], versionOpt: Option[Long]
  ): ExamRegistrationsStorage.StudentExamRegistration = {
    (cassandraRowOpt, versionOpt) match {
      case (Some(cassandraRow), Some(version)) =>
        ExamRegistrationsStorage.StudentExamRegistration(
          version = version.toInt,
          registered = (cassandraRow.registeredGroupNo, cassandraRow.registeredSlotNo) match {
            // A registered slot counts only when both group and slot are set; a single half is
            // dropped.
            case (Some(groupNo), Some(slotNo)) => Option((ExamGroupNo(groupNo), ExamSlotNo(slotNo)))
            case _ => None
          },
          wantRegister = (cassandraRow.wantRegisterGroupNo zip cassandraRow.wantRegisterSlotNo)
            .map(x => (ExamGroupNo(x._1), ExamSlotNo(x._2))),
          wantExchange = (cassandraRow.wantExchangeGroupNo zip cassandraRow.wantExchangeSlotNo)
            .map(x => (ExamGroupNo(x._1), ExamSlotNo(x._2))),
          isWantUnregister = cassandraRow.isWantUnregister
        )
      case _ =>
        ExamRegistrationsStorage.StudentExamRegistration.empty
    }
  }

  /**
   * Inverse of fromCassandraToModel: the pairs are split back into parallel lists, and registered
   * = None becomes two Nones.
   */
  def fromModelToRawFields(
    examId: ExamId, userId: UserId,
    model: ExamRegistrationsStorage.StudentExamRegistration
  ): (ExamId, UserId, Option[Long], Option[Long], List[Long], List[Long], List[Long], List[Long], Boolean) = {
    (
      examId,
      userId,
      model.registered.map(_._1.value),
      model.registered.map(_._2.value),
      model.wantRegister.map(_._1.value).toList,
      model.wantRegister.map(_._2.value).toList,
      model.wantExchange.map(_._1.value).toList,
      model.wantExchange.map(_._2.value).toList,
      model.isWantUnregister
    )
  }

  /**
   * Table handles shared by all the methods below.
   */
  val exam_registration_versions = db.student_exam_registration_versions_table
  val student_exam_registrations = db.student_exam_registrations_table
  val exam_stats = db.exam_registrations_stats

  /**
   * Returns the user of every stored row of the exam, whatever that row requests.
   */
  def loadEffectiveStudentsForExamRegistration(
    examId: ExamId
  ): Future[Set[UserId]] = logIt("loadEffectiveStudentsForExamRegistration") {
    for {
      registrations <- student_exam_registrations.getByExamId(examId.value)
    } yield for { registration <- registrations.toSet[StudentExamRegistration] } yield UserId(registration.userId)
  }

  def retainExamRegistrationStudents(
    examId: ExamId, userIds: Set[UserId]
  ): Future[Ack.type] = logIt("retainExamRegistrationStudents") {
    // Acknowledged once the removals are done
    student_exam_registrations.getByExamId(examId.value)
      .flatMap { registrations =>
        // Only stored users missing from userIds are deleted. For example, stored {1, 2, 3} with
        // userIds {2, 4} deletes 1 and 3, and 4 is not created. The deletes run concurrently, and
        // one failure fails the result.
        val toDelete = registrations.map(_.userId).toSet.diff(userIds.map(_.value))
        Future.sequence(for (userId <- toDelete)
          yield student_exam_registrations.removeByUsersAndExamId(examId.value, userId))
      }
      .map(_ => Ack)
  }

  def loadStudentExamRegistration(
    userId: UserId, examId: ExamId
  ): Future[ExamRegistrationsStorage.StudentExamRegistration] = {
    // Both queries start before the for-comprehension so they run concurrently; starting them
    // inside it would run them one after the other. A missing row fails the future with
    // NoSuchElementException.
    val registrationFuture = student_exam_registrations.getByUserAndExam(examId.value, userId.value)
    val versionFuture = exam_registration_versions.getVersion(examId.value, userId.value)

    logIt("loadStudentExamRegistration") {
      for {
        registration <- registrationFuture
        // If the row exists but its version counter does not (None), fromCassandraToModel returns
        // the empty registration.
        version <- versionFuture
      } yield fromCassandraToModel(Some(registration.get), version)
    }
  }

  def setStudentExamRegistration(
    userId: UserId, examId: ExamId,
    studentExamRegistration: ExamRegistrationsStorage.StudentExamRegistration
  ): Future[Ack.type] = {
    // Every write bumps this student's version counter, which the load methods return alongside
    // the row; the write is acknowledged once both are done.
    val versionFuture = exam_registration_versions.incrementVersion(examId.value, userId.value)

    logIt("setStudentExamRegistration") {
      for {
        // The row update starts here, concurrently with the version increment issued above;
        // neither waits for the other.
        _ <- student_exam_registrations.updateRegistration(
          fromModelToRawFields(examId, userId, studentExamRegistration)
        )
        _ <- versionFuture
      } yield Ack
    }
  }

  /**
   * Only exams where the student has a row appear as keys, so requested exams without a row are
   * absent from the map rather than mapped to empty.
   */
  def loadStudentExamRegistrations(
    userId: UserId, examIds: Set[ExamId]
  ): Future[Map[ExamId, ExamRegistrationsStorage.StudentExamRegistration]] = {
    val examRegsFuture = student_exam_registrations
      .getByUserAndSetOfExams(
        examIds.map(_.value), userId.value
      )
      .map(_.groupBy(_.examId))

    val versionsFuture = exam_registration_versions
      .getVersions(examIds.map(_.value), userId.value)
      .map(_.groupBy(_.examId))

    logIt("loadStudentExamRegistrations") {
      for {
        examRegs <- examRegsFuture
        versions <- versionsFuture
      } yield for { (examId, examReg) <- examRegs } yield ExamId(examId) -> fromCassandraToModel(
        examReg.headOption, versions.get(examId).flatMap(_.headOption).map(_.version)
      )
    }
  }

  /**
   * Reads every student row of the exam. Before returning, it increments each of those students'
   * version counters and waits for all the increments.
   */
  def loadExamRegistrations(
    examId: ExamId
  ): Future[ExamRegistrations] = {
    val regsFuture = student_exam_registrations.getByExamId(examId.value)

    logIt("loadExamRegistrations") {
      for {
        regs <- regsFuture
        // The increments run concurrently; any failure fails the whole load.
        _ <- Future.sequence {
          regs map { r => exam_registration_versions.incrementVersion(examId.value, r.userId) }
        }
        // regsFuture has already completed, so this yields the same list again as a Seq.
        studentExamRegistrations <- regsFuture.map(_.toSeq)
        registrations = ExamRegistrations(
          registered = studentExamRegistrations.collect {
            // Only students with both a group and a slot count as registered.
            case StudentExamRegistration(userId, _, Some(groupNo), Some(slotNo), _, _, _, _, _) =>
              UserId(userId) -> (ExamGroupNo(groupNo), ExamSlotNo(slotNo))
          }.toMap,
          wantRegister = studentExamRegistrations.collect {
            // A student appears here only if the group list is non-empty, and the lists are paired
            // with zip as in the row model.
            case StudentExamRegistration(userId, _, _, _, groupNos, slotNos, _, _, _) if groupNos.nonEmpty =>
              UserId(userId) -> (groupNos.map(ExamGroupNo) zip slotNos.map(ExamSlotNo))
          }.toMap,
          wantExchange = studentExamRegistrations.collect {
            case StudentExamRegistration(userId, _, _, _, _, _, groupNos, slotNos, _) if groupNos.nonEmpty =>
              UserId(userId) -> (groupNos.map(ExamGroupNo) zip slotNos.map(ExamSlotNo))
          }.toMap,
          wantUnregister = studentExamRegistrations.collect {
            // Collects the users whose unregister flag is set, regardless of their other fields.
            case StudentExamRegistration(userId, _, _, _, _, _, _, _, isWantUnregister)
            if isWantUnregister =>
              UserId(userId)
          }.toSet
        )
      } yield registrations
    }
  }

  /**
   * Removes the registration rows only; the version and statistics counters remain.
   */
  def clearExamRegistrations(
    examId: ExamId
  ): Future[Ack.type] = logIt("clearExamRegistrations") {
    for {
      _ <- student_exam_registrations.removeByExamId(examId.value)
    } yield Ack
  }

  /**
   * The flag pair chooses the counter and direction. For example, (true, false) adds 1 to
   * wantRegisterCount of that slot, and (false, true) subtracts 1 from wantUnregisterCount.
   */
  def addRegistrationStats(
    examId: ExamId, examGroupNo: ExamGroupNo,
    slotNo: ExamSlotNo, increase: Boolean,
    isWantUnregister: Boolean
  ): Future[Ack] = (increase, isWantUnregister) match {
    case (true, false) =>
      logIt("addRegistrationStats") {
        for {
          _ <- exam_stats.incrementWantRegister(examId.value, examGroupNo.value, slotNo.value)
        } yield Ack
      }
    case (false, false) =>
      logIt("addRegistrationStats") {
        for {
          _ <- exam_stats.decrementWantRegister(examId.value, examGroupNo.value, slotNo.value)
        } yield Ack
      }
    case (true, true) =>
      logIt("addRegistrationStats") {
        for {
          _ <- exam_stats.incrementWantUnregister(examId.value, examGroupNo.value, slotNo.value)
        } yield Ack
      }
    case (false, true) =>
      logIt("addRegistrationStats") {
        for {
          _ <- exam_stats.decrementWantUnregister(examId.value, examGroupNo.value, slotNo.value)
        } yield Ack
      }
  }

  def addExchangeStats(
    examId: ExamId, examGroupNoIn: ExamGroupNo,
    slotNoIn: ExamSlotNo, examGroupNoOut: ExamGroupNo,
    slotNoOut: ExamSlotNo, doAdd: Boolean
  ): Future[Ack] = logIt("addExchangeStats") {
    // Both counters are updated concurrently; the result waits for both
    if (doAdd) {
      // With doAdd, the in slot gets wantExchangeIn + 1 and the out slot gets wantExchangeOut + 1;
      // without it, both are decreased by 1.
      val exchangeIn = for {
        _ <- exam_stats.incrementWantExchangeIn(examId.value, examGroupNoIn.value, slotNoIn.value)
      } yield Ack
      for {
        _ <- exam_stats.incrementWantExchangeOut(examId.value, examGroupNoOut.value, slotNoOut.value)
        _ <- exchangeIn
      } yield Ack
    } else {
      val exchangeIn = for {
        _ <- exam_stats.decrementWantExchangeIn(examId.value, examGroupNoIn.value, slotNoIn.value)
      } yield Ack
      for {
        _ <- exam_stats.decrementWantExchangeOut(examId.value, examGroupNoOut.value, slotNoOut.value)
        _ <- exchangeIn
      } yield Ack
    }
  }

  /**
   * Deletes every slot counter row of the exam partition.
   */
  def clearExamRegistrationStats(
    examId: ExamId
  ): Future[Ack.type] = logIt("clearExamRegistrationStats") {
    for {
      _ <- exam_stats.deleteStatsForExam(examId.value)
    } yield Ack
  }

  /**
   * Counts the stored requests anew: each wanted slot, each exchange into a slot and out of the
   * student's registered slot, each wish to unregister from it, and the registered students.
   */
  def collectExamRegistrationStats(
    examId: ExamId
  ): Future[Ack.type] = logIt("collectExamRegistrationStats") {
    // Registrations are read before the old counters are deleted. Because addCounts increments
    // rather than sets, skipping the delete would add the new sums on top of the old ones.
    for {
      registrations <- student_exam_registrations.getByExamId(examId.value)
      _ <- exam_stats.deleteStatsForExam(examId.value)
      // The per-slot additions run concurrently; with no registrations nothing is added.
      _ <- Future.sequence(countExamRegistrationStats(examId.value, registrations).map(exam_stats.addCounts))
    } yield Ack
  }

  /**
   * Each registration emits entries of slot -> [wantRegister, wantExchangeIn, wantExchangeOut,
   * wantUnregister, registered]. Every wanted slot gets [1,0,0,0,0] and every exchange target gets
   * [0,1,0,0,0]. The registered slot, only when both halves are set, gets [0,0,number of exchange
   * wishes,1 if unregistering else 0,1]. Entries are then grouped by slot and summed.
   */
  def countExamRegistrationStats(examId: Long, registrations: List[StudentExamRegistration]): Iterable[ExamRegistrationStat] =
    registrations.flatMap { r =>
      (r.wantRegisterGroupNo zip r.wantRegisterSlotNo).map(_ -> Seq(1L, 0L, 0L, 0L, 0L)) ++
        (r.wantExchangeGroupNo zip r.wantExchangeSlotNo).map(_ -> Seq(0L, 1L, 0L, 0L, 0L)) ++
        (for (groupNo <- r.registeredGroupNo; slotNo <- r.registeredSlotNo) yield (groupNo, slotNo) ->
          Seq(0L, 0L, r.wantExchangeGroupNo.size.toLong, if (r.isWantUnregister) 1L else 0L, 1L))
    }.groupBy(_._1).map { case ((groupNo, slotNo), counts) =>
      // Every vector has length five, so transpose gives five columns to sum. For example, A is
      // registered in (1,2), wants exchanges to (1,3) and (2,1) and wants to unregister, while B
      // wants (1,2). Slot (1,2) then sums to [1,0,2,1,1], and (1,3) and (2,1) to [0,1,0,0,0].
      val sums = counts.map(_._2).transpose.map(_.sum)
      ExamRegistrationStat(examId, groupNo, slotNo, sums(0), sums(1), sums(2), sums(3), sums(4))
    }

  /**
   * Nests the counters as group -> slot -> stats. Slots without a counter row are absent, and each
   * counter is narrowed with toInt.
   */
  def loadExamRegistrationStats(
    examId: ExamId
  ): Future[Map[ExamGroupNo, Map[ExamSlotNo, ExamSlotRegistrationStats]]] = {
    logIt("loadExamRegistrationStats") {
      for {
        stats <- exam_stats.getStatsForExam(examId.value)
      } yield {
        stats.groupBy(_.groupNo).map {
          case (groupNo, groupStats) =>
            // Each (group, slot) pair is one row of the partition, and groupBy never yields an
            // empty group, so head is that row.
            ExamGroupNo(groupNo) -> groupStats.groupBy(_.slotNo).map { case (slotNo, statistics) =>
              ExamSlotNo(slotNo) -> ExamSlotRegistrationStats(
                examSlotNo = ExamSlotNo(slotNo),
                wantRegisterCount = statistics.head.wantRegisterCount.toInt,
                wantExchangeInCount = statistics.head.wantExchangeInCount.toInt,
                wantExchangeOutCount = statistics.head.wantExchangeOutCout.toInt,
                wantUnregisterCount = statistics.head.wantUnregisterCount.toInt,
                registered = statistics.head.registeredCount.toInt
              )
            }
        }
      }
    }
  }
}
