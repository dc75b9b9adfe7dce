/*
 * Persists exam registrations: one document per student and exam in studentExamRegistrations and
 * one counters document per exam in examRegistrationStats. Every registration read goes through
 * findExamRegistrations, which decodes each match into an (exam, student, registration) triple
 * that the load methods reshape into sets, maps or single values. setStudentExamRegistration
 * upserts a whole replacement, so each save overwrites the student's earlier lists. Counters are
 * either rebuilt from the stored registrations by collectExamRegistrationStats through
 * setCounters, or changed one request at a time by the add methods through incCounters.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.storage.mongo.MongoStatsCounters._
import reactivemongo.api.collections.default.BSONCollectionProducer
import reactivemongo.bson.{BSONDocument, BSONLong}

import scala.concurrent.Future

/**
 * One document per student and exam, keyed by examId and userId; a group and slot pair is stored
 * as {groupNo, slotNo}. Stats counters are kept per exam group and slot (see MongoStatsCounters).
 */
trait MongoExamRegistrationsStorage extends ExamRegistrationsStorage {
  self: MongoDataStorageBase =>

  val studentExamRegistrationsColl = db("studentExamRegistrations")
  val examRegistrationStatsColl = db("examRegistrationStats")

  def loadEffectiveStudentsForExamRegistration(examId: ExamId): Future[Set[UserId]] =
    wrap("loadEffectiveStudentsForExamRegistration") {
      // A student counts as soon as any document exists for the exam, even one with no registered
      // slot and empty request lists.
      findExamRegistrations(BSONDocument("examId" → examId.value)).map(_.map(_._2).toSet)
    }

  def retainExamRegistrationStudents(examId: ExamId, userIds: Set[UserId]): Future[Ack.type] =
    wrap("retainExamRegistrationStudents") {
      // $nin deletes every student of the exam not in userIds, so an empty set removes all of the
      // exam's registrations. The exam's stats document is left as it is.
      studentExamRegistrationsColl.remove(BSONDocument(
        "examId" → examId.value,
        "userId" → BSONDocument("$nin" → userIds.toSeq.map(_.value))
      )).map(_ ⇒ Ack)
    }

  /**
   * No stored registration fails the Future with NoSuchElementException.
   */
  def loadStudentExamRegistration(userId: UserId, examId: ExamId): Future[StudentExamRegistration] =
    wrap("loadStudentExamRegistration") {
      findExamRegistrations(BSONDocument("examId" → examId.value, "userId" → userId.value)).map(_.head._3)
    }

  def setStudentExamRegistration(userId: UserId, examId: ExamId,
                                 studentExamRegistration: StudentExamRegistration): Future[Ack.type] =
    wrap("setStudentExamRegistration") {
      // The key is both the filter and part of the replacement, so an upserted document carries
      // the examId and userId that findExamRegistrations reads back with get.
      val key = BSONDocument("examId" → examId.value, "userId" → userId.value)
      // With no update operators this overwrites every stored field. wantRegister and wantExchange
      // are always written as arrays, even when empty, because findExamRegistrations requires
      // them; registered reads back as None when absent.
      studentExamRegistrationsColl.update(key, key ++ BSONDocument(
        "version" → studentExamRegistration.version,
        "registered" → studentExamRegistration.registered.map(slotDoc),
        "wantRegister" → studentExamRegistration.wantRegister.map(slotDoc),
        "wantExchange" → studentExamRegistration.wantExchange.map(slotDoc),
        "isWantUnregister" → studentExamRegistration.isWantUnregister
      ), upsert = true).map(_ ⇒ Ack)
    }

  /** Exams without a stored registration of the student are left out. */
  def loadStudentExamRegistrations(userId: UserId, examIds: Set[ExamId]): Future[Map[ExamId, StudentExamRegistration]] =
    wrap("loadStudentExamRegistrations") {
      findExamRegistrations(BSONDocument(
        "userId" → userId.value,
        "examId" → BSONDocument("$in" → examIds.toSeq.map(_.value))
      )).map(_.map { case (examId, _, registration) ⇒ examId → registration }.toMap)
    }

  /**
   * A student appears in wantRegister or wantExchange only with a non-empty list.
   */
  def loadExamRegistrations(examId: ExamId): Future[ExamRegistrations] =
    wrap("loadExamRegistrations") {
      findExamRegistrations(BSONDocument("examId" → examId.value)).map { found ⇒
        val registrations = found.map { case (_, userId, registration) ⇒ userId → registration }
        // registered keeps only students with a slot, since flatMap over the Option drops None:
        // student 7 with registered (1,2) and no wishes ends up only in registered, as 7 → (1,2).
        // wantUnregister takes every flagged student, with or without a slot.
        ExamRegistrations(
          registered = registrations.flatMap { case (userId, r) ⇒ r.registered.map(userId → _) }.toMap,
          wantRegister = registrations.collect { case (userId, r) if r.wantRegister.nonEmpty ⇒ userId → r.wantRegister }.toMap,
          wantExchange = registrations.collect { case (userId, r) if r.wantExchange.nonEmpty ⇒ userId → r.wantExchange }.toMap,
          wantUnregister = registrations.collect { case (userId, r) if r.isWantUnregister ⇒ userId }.toSet
        )
      }
    }

  def clearExamRegistrations(examId: ExamId): Future[Ack.type] =
    wrap("clearExamRegistrations") {
      studentExamRegistrationsColl.remove(BSONDocument("examId" → examId.value)).map(_ ⇒ Ack)
    }

  def clearExamRegistrationStats(examId: ExamId): Future[Ack.type] =
    wrap("clearExamRegistrationStats") {
      examRegistrationStatsColl.remove(BSONDocument("examId" → examId.value)).map(_ ⇒ Ack)
    }

  /**
   * Counts the stored requests anew: each wanted slot, each exchange into a slot and out of the
   * student's registered slot, each wish to unregister from it, and the registered students.
   */
  def collectExamRegistrationStats(examId: ExamId): Future[Ack.type] =
    wrap("collectExamRegistrationStats") {
      findExamRegistrations(BSONDocument("examId" → examId.value)).flatMap { found ⇒
        // Per student, each wanted slot gets one WantRegister and each exchange target one
        // WantExchangeIn; the remaining counts go to the registered slot, so a student without one
        // adds none of them. Example: registered (1,2), wantRegister [(1,3)], wantExchange
        // [(2,1),(2,4)] and isWantUnregister true give WantRegister 1 on (1,3), WantExchangeIn 1
        // on each of (2,1) and (2,4), and on (1,2) WantExchangeOut 2, WantUnregister 1 and
        // Registered 1.
        val counts = found.flatMap { case (_, _, r) ⇒
          r.wantRegister.map(slotCounter(_, WantRegister)) ++
            r.wantExchange.map(slotCounter(_, WantExchangeIn)) ++
            r.registered.toSeq.flatMap { registered ⇒
              r.wantExchange.map(_ ⇒ slotCounter(registered, WantExchangeOut)) ++
                (if (r.isWantUnregister) Seq(slotCounter(registered, WantUnregister)) else Nil) :+
                slotCounter(registered, Registered)
            }
        }
        // setCounters replaces the whole stats document, so earlier increments and slots no longer
        // requested disappear; with no registrations the stats become empty.
        setCounters(examRegistrationStatsColl, "examId" → BSONLong(examId.value), counts)
      }.map(_ ⇒ Ack)
    }

  def loadExamRegistrationStats(examId: ExamId): Future[Map[ExamGroupNo, Map[ExamSlotNo, ExamSlotRegistrationStats]]] =
    wrap("loadExamRegistrationStats") {
      examRegistrationStatsColl.find(BSONDocument("examId" → examId.value)).one[BSONDocument].map { doc ⇒
        // readCounters passes the slot key and a lookup that returns 0 for an absent counter, so a
        // slot storing only wantRegisterCount 3 reads as 3 wanted and 0 for everything else.
        readCounters(doc) { (slotNo, counter) ⇒
          ExamSlotRegistrationStats(ExamSlotNo(slotNo), counter(WantRegister), counter(WantExchangeIn),
            counter(WantExchangeOut), counter(WantUnregister), counter(Registered))
        }.map { case (groupNo, slots) ⇒ ExamGroupNo(groupNo) → slots.map { case (slotNo, s) ⇒ ExamSlotNo(slotNo) → s } }
      }
    }

  /** Counts a wish to register, or with isWantUnregister a wish to unregister, up or down. */
  def addRegistrationStats(examId: ExamId, examGroupNo: ExamGroupNo, slotNo: ExamSlotNo,
                           doAdd: Boolean, isWantUnregister: Boolean): Future[Ack.type] =
    wrap("addRegistrationStats") {
      val counter = slotCounter((examGroupNo, slotNo), if (isWantUnregister) WantUnregister else WantRegister)
      // doAdd false subtracts 1; $inc with upsert creates a missing counter at the delta, so a
      // decrement with no earlier count stores -1.
      incCounters(examRegistrationStatsColl, "examId" → BSONLong(examId.value), Seq(counter), if (doAdd) 1 else -1)
        .map(_ ⇒ Ack)
    }

  def addExchangeStats(examId: ExamId,
                       examGroupNoIn: ExamGroupNo, slotNoIn: ExamSlotNo,
                       examGroupNoOut: ExamGroupNo, slotNoOut: ExamSlotNo, doAdd: Boolean): Future[Ack.type] =
    wrap("addExchangeStats") {
      // Both sides of one exchange change together: the target slot's WantExchangeIn and the
      // source slot's WantExchangeOut, in a single update of the exam's stats document.
      val counters = Seq(
        slotCounter((examGroupNoIn, slotNoIn), WantExchangeIn),
        slotCounter((examGroupNoOut, slotNoOut), WantExchangeOut))
      incCounters(examRegistrationStatsColl, "examId" → BSONLong(examId.value), counters, if (doAdd) 1 else -1)
        .map(_ ⇒ Ack)
    }

  def slotCounter(slot: (ExamGroupNo, ExamSlotNo), counter: String): (Long, Long, String) =
    (slot._1.value, slot._2.value, counter)

  def slotDoc(slot: (ExamGroupNo, ExamSlotNo)): BSONDocument =
    BSONDocument("groupNo" → slot._1.value, "slotNo" → slot._2.value)

  def readSlot(doc: BSONDocument): (ExamGroupNo, ExamSlotNo) =
    (ExamGroupNo(doc.getAs[Long]("groupNo").get), ExamSlotNo(doc.getAs[Long]("slotNo").get))

  /** The matching registrations with their exam and student. */
  def findExamRegistrations(query: BSONDocument): Future[List[(ExamId, UserId, StudentExamRegistration)]] =
    // Every match is loaded into memory before decoding. examId, userId, version, wantRegister,
    // wantExchange and isWantUnregister must all be present or the Future fails with
    // NoSuchElementException; only registered may be missing.
    studentExamRegistrationsColl.find(query).cursor[BSONDocument].collect[List]().map(_.map { doc ⇒
      (ExamId(doc.getAs[Long]("examId").get), UserId(doc.getAs[Long]("userId").get), StudentExamRegistration(
        version = doc.getAs[Int]("version").get,
        registered = doc.getAs[BSONDocument]("registered").map(readSlot),
        wantRegister = doc.getAs[List[BSONDocument]]("wantRegister").get.map(readSlot),
        wantExchange = doc.getAs[List[BSONDocument]]("wantExchange").get.map(readSlot),
        isWantUnregister = doc.getAs[Boolean]("isWantUnregister").get
      ))
    })
}
