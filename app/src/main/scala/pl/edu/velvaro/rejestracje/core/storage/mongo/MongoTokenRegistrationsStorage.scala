/*
 * Persists students' token registration requests: one document per student and registration in
 * studentTokenRegistrations, and one counters document per registration in tokenRegistrationStats.
 * findTokenRegistrations decodes matches into a map by student, which the load methods filter or
 * project. setStudentTokenRegistration writes a whole replacement with upsert, turning each map
 * into an array of small documents that the reader turns back into maps. Counters are either
 * rebuilt from the stored requests by collectTokenRegistrationStats through setCounters, or
 * changed one request at a time by the add methods through incCounters.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import pl.edu.velvaro.rejestracje.core.Common.{Ack, CourseEditionKey, CourseLink}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.storage.mongo.MongoStatsCounters._
import reactivemongo.api.collections.default.BSONCollectionProducer
import reactivemongo.bson.{BSONDocument, BSONString}

import scala.concurrent.Future

/**
 * One document per student and registration, keyed by registrationId and userId. Maps are stored
 * as arrays of documents, keeping the order of each student's class groups. Stats counters are
 * kept per course unit and class group (see MongoStatsCounters).
 */
trait MongoTokenRegistrationsStorage extends TokenRegistrationsStorage {
  self: MongoDataStorageBase =>

  val studentTokenRegistrationsColl = db("studentTokenRegistrations")
  val tokenRegistrationStatsColl = db("tokenRegistrationStats")

  def loadEffectiveStudentsForTokenRegistration(registrationId: RegistrationId): Future[Set[UserId]] =
    wrap("loadEffectiveStudentsForTokenRegistration") {
      // Any stored document makes the student effective, even one whose request lists are all
      // empty.
      findTokenRegistrations(BSONDocument("registrationId" → registrationId.value)).map(_.keySet)
    }

  /**
   * No stored registration fails the Future with NoSuchElementException.
   */
  def loadStudentTokenRegistration(userId: UserId, registrationId: RegistrationId): Future[StudentTokenRegistration] =
    wrap("loadStudentTokenRegistration") {
      findTokenRegistrations(BSONDocument("registrationId" → registrationId.value, "userId" → userId.value))
        .map(_.values.head)
    }

  def setStudentTokenRegistration(userId: UserId, registrationId: RegistrationId,
                                  studentTokenRegistration: StudentTokenRegistration): Future[Ack.type] =
    wrap("setStudentTokenRegistration") {
      // The key is both the filter and part of the replacement, so an upserted document keeps the
      // registrationId and userId that findTokenRegistrations reads back.
      val key = BSONDocument("registrationId" → registrationId.value, "userId" → userId.value)
      studentTokenRegistrationsColl.update(key, key ++ BSONDocument(
        "version" → studentTokenRegistration.version,
        "wantRegister" → studentTokenRegistration.wantRegister.toSeq.map { case (edition, wanted) ⇒
          BSONDocument(
            "courseId" → edition.courseId.value,
            "termId" → edition.termId.value,
            "courseLink" → wanted.courseLink.map { link ⇒
              BSONDocument(
                "programmeStudentId" → link.programmeStudentId.value,
                "stageStudentId" → link.stageStudentId.map(_.value))
            },
            "courseUnits" → wanted.courseUnits.toSeq.map { case (courseUnitId, classGroupNos) ⇒
              BSONDocument("courseUnitId" → courseUnitId.value, "classGroupNos" → classGroupNos.map(_.value))
            })
        },
        "wantExchange" → studentTokenRegistration.wantExchange.map { exchange ⇒
          BSONDocument(
            "sourceCourseUnitId" → exchange.sourceCourseUnitId.value,
            "sourceClassGroupNo" → exchange.sourceClassGroupNo.value,
            "targetCourseUnitId" → exchange.targetCourseUnitId.value,
            "targetClassGroupNo" → exchange.targetClassGroupNo.value)
        },
        "wantUnregister" → studentTokenRegistration.wantUnregister.toSeq.map { case (courseUnitId, classGroupNo) ⇒
          BSONDocument("courseUnitId" → courseUnitId.value, "classGroupNo" → classGroupNo.value)
        }
      ), upsert = true).map(_ ⇒ Ack)
    }

  /**
   * A student appears in a map only with a non-empty request of that kind.
   */
  def loadTokenRegistrations(registrationId: RegistrationId): Future[TokenRegistrations] =
    wrap("loadTokenRegistrations") {
      // collect on the student map yields maps again; for example, a student with only one
      // exchange shows up in wantExchange alone.
      findTokenRegistrations(BSONDocument("registrationId" → registrationId.value)).map { registrations ⇒
        TokenRegistrations(
          wantRegister = registrations.collect { case (userId, r) if r.wantRegister.nonEmpty ⇒ userId → r.wantRegister },
          wantExchange = registrations.collect { case (userId, r) if r.wantExchange.nonEmpty ⇒ userId → r.wantExchange },
          wantUnregister = registrations.collect { case (userId, r) if r.wantUnregister.nonEmpty ⇒ userId → r.wantUnregister }
        )
      }
    }

  def clearTokenRegistrations(registrationId: RegistrationId): Future[Ack.type] =
    wrap("clearTokenRegistrations") {
      // The counters in tokenRegistrationStatsColl stay until clearTokenRegistrationStats or a new
      // collect.
      studentTokenRegistrationsColl.remove(BSONDocument("registrationId" → registrationId.value)).map(_ ⇒ Ack)
    }

  def clearTokenRegistrationStats(registrationId: RegistrationId): Future[Ack.type] =
    wrap("clearTokenRegistrationStats") {
      tokenRegistrationStatsColl.remove(BSONDocument("registrationId" → registrationId.value)).map(_ ⇒ Ack)
    }

  /**
   * Counts the stored requests anew: each wanted class group, each exchange into the target group
   * and out of the source group, and each wish to unregister.
   */
  def collectTokenRegistrationStats(registrationId: RegistrationId): Future[Ack.type] =
    wrap("collectTokenRegistrationStats") {
      findTokenRegistrations(BSONDocument("registrationId" → registrationId.value)).flatMap { registrations ⇒
        // Per student, each class group listed under each wanted course unit gets one
        // WantRegister, each exchange gets an In on its target and an Out on its source, and each
        // unregister wish gets one WantUnregister. Example: unit 5 with groups [1,2], an exchange
        // from (5,1) to (5,3) and unregistering unit 6 from group 2 give WantRegister on (5,1) and
        // (5,2), WantExchangeIn on (5,3), WantExchangeOut on (5,1) and WantUnregister on (6,2).
        // Unlike exams, no Registered counter is written.
        val counts = registrations.values.toSeq.flatMap { r ⇒
          r.wantRegister.values.toSeq.flatMap(_.courseUnits.toSeq).flatMap { case (courseUnitId, classGroupNos) ⇒
            classGroupNos.map(classGroupNo ⇒ (courseUnitId.value, classGroupNo.value, WantRegister))
          } ++ r.wantExchange.flatMap { e ⇒
            Seq((e.targetCourseUnitId.value, e.targetClassGroupNo.value, WantExchangeIn),
              (e.sourceCourseUnitId.value, e.sourceClassGroupNo.value, WantExchangeOut))
          } ++ r.wantUnregister.toSeq.map { case (courseUnitId, classGroupNo) ⇒
            (courseUnitId.value, classGroupNo.value, WantUnregister)
          }
        }
        // Replaces the registration's whole stats document, dropping earlier increments and
        // counters for groups no longer requested.
        setCounters(tokenRegistrationStatsColl, "registrationId" → BSONString(registrationId.value), counts)
      }.map(_ ⇒ Ack)
    }

  def loadTokenRegistrationStats(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, ClassGroupRegistrationStats]]] =
    wrap("loadTokenRegistrationStats") {
      tokenRegistrationStatsColl.find(BSONDocument("registrationId" → registrationId.value)).one[BSONDocument].map { doc ⇒
        // The class group key passed first is unused, since ClassGroupNo is rebuilt from the map
        // key below; absent counters read as 0.
        readCounters(doc) { (_, counter) ⇒
          ClassGroupRegistrationStats(counter(WantRegister), counter(WantExchangeIn),
            counter(WantExchangeOut), counter(WantUnregister))
        }.map { case (courseUnitId, groups) ⇒
          CourseUnitId(courseUnitId) → groups.map { case (classGroupNo, s) ⇒ ClassGroupNo(classGroupNo) → s }
        }
      }
    }

  /** Counts a wish to register, or with isWantUnregister a wish to unregister, up or down. */
  def addTokenRegistrationStats(registrationId: RegistrationId,
                                courseUnitId: CourseUnitId, classGroupNo: ClassGroupNo,
                                increase: Boolean, isWantUnregister: Boolean): Future[Ack.type] =
    wrap("addTokenRegistrationStats") {
      // increase false subtracts 1; the upserting $inc starts an absent counter at the delta.
      val counter = (courseUnitId.value, classGroupNo.value, if (isWantUnregister) WantUnregister else WantRegister)
      incCounters(tokenRegistrationStatsColl, "registrationId" → BSONString(registrationId.value), Seq(counter),
        if (increase) 1 else -1).map(_ ⇒ Ack)
    }

  def addTokenExchangeStats(registrationId: RegistrationId,
                            courseUnitIdIn: CourseUnitId, classGroupNoIn: ClassGroupNo,
                            courseUnitIdOut: CourseUnitId, classGroupNoOut: ClassGroupNo,
                            doAdd: Boolean): Future[Ack.type] =
    wrap("addTokenExchangeStats") {
      // The target gets WantExchangeIn and the source WantExchangeOut, both changed in one update
      // of the registration's stats document.
      val counters = Seq(
        (courseUnitIdIn.value, classGroupNoIn.value, WantExchangeIn),
        (courseUnitIdOut.value, classGroupNoOut.value, WantExchangeOut))
      incCounters(tokenRegistrationStatsColl, "registrationId" → BSONString(registrationId.value), counters,
        if (doAdd) 1 else -1).map(_ ⇒ Ack)
    }

  /** The matching registrations by student. */
  def findTokenRegistrations(query: BSONDocument): Future[Map[UserId, StudentTokenRegistration]] =
    // All matches are loaded before decoding; if two matches share a student, toMap keeps the
    // last. A missing required field throws NoSuchElementException and fails the Future; only
    // courseLink and stageStudentId may be absent.
    studentTokenRegistrationsColl.find(query).cursor[BSONDocument].collect[List]().map(_.map { doc ⇒
      def docs(d: BSONDocument, name: String) = d.getAs[List[BSONDocument]](name).get
      def long(d: BSONDocument, name: String) = d.getAs[Long](name).get
      UserId(long(doc, "userId")) → StudentTokenRegistration(
        version = doc.getAs[Int]("version").get,
        wantRegister = docs(doc, "wantRegister").map { e ⇒
          CourseEditionKey(CourseId(e.getAs[String]("courseId").get), TermId(e.getAs[String]("termId").get)) →
            StudentTokenRegistrationCourseEdition(
              e.getAs[BSONDocument]("courseLink").map { link ⇒
                CourseLink(ProgrammeStudentId(long(link, "programmeStudentId")),
                  link.getAs[Long]("stageStudentId").map(StageStudentId))
              },
              docs(e, "courseUnits").map { u ⇒
                // classGroupNos comes back as a List in stored order.
                CourseUnitId(long(u, "courseUnitId")) → u.getAs[List[Long]]("classGroupNos").get.map(ClassGroupNo)
              }.toMap)
        }.toMap,
        wantExchange = docs(doc, "wantExchange").map { e ⇒
          StudentTokenRegistrationExchange(
            CourseUnitId(long(e, "sourceCourseUnitId")), ClassGroupNo(long(e, "sourceClassGroupNo")),
            CourseUnitId(long(e, "targetCourseUnitId")), ClassGroupNo(long(e, "targetClassGroupNo")))
        },
        wantUnregister = docs(doc, "wantUnregister").map { u ⇒
          CourseUnitId(long(u, "courseUnitId")) → ClassGroupNo(long(u, "classGroupNo"))
        }.toMap
      )
    }.toMap)
}
