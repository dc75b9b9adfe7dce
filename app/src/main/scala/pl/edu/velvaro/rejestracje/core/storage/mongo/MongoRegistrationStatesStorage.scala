/*
 * Saves and restores the runner's registration state for exams and for token registrations, in two
 * collections with a shared document layout. loadState and setState handle the common fields
 * (state name, start, end, capabilities, isDirty, epoch, version) and take a function for the
 * capabilities document, which each public method supplies for its own capability type. A save
 * replaces the whole document under its key with an upsert, so nothing from an earlier save
 * survives. The state is written by toString and read back through the states table in the
 * companion object, so both sides depend on those names.
 */
package pl.edu.velvaro.rejestracje.core.storage.mongo

import com.github.nscala_time.time.Imports.DateTime
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage._
import reactivemongo.api.collections.default.{BSONCollection, BSONCollectionProducer}
import reactivemongo.bson.{BSONDateTime, BSONDocument, BSONLong, BSONString, BSONValue}

import scala.concurrent.Future

/**
 * One document per exam (keyed by examId) or token registration (keyed by registrationId). The
 * state is stored by its name; maps of capabilities are stored as arrays of documents.
 */
trait MongoRegistrationStatesStorage extends RegistrationStatesStorage {
  self: MongoDataStorageBase =>

  import MongoRegistrationStatesStorage._

  val examRegistrationStatesColl = db("examRegistrationStates")
  val tokenRegistrationStatesColl = db("tokenRegistrationStates")

  def loadExamRegistrationState(examId: ExamId): Future[ExamRegistrationState] =
    wrap("loadExamRegistrationState") {
      loadState(examRegistrationStatesColl, "examId" → BSONLong(examId.value)) { c ⇒
        ExamRegistrationCapabilities(
          c.getAs[Boolean]("canRegister").get,
          c.getAs[Boolean]("canExchange").get,
          c.getAs[Boolean]("canUnregister").get,
          c.getAs[Boolean]("hasAccess").get,
          c.getAs[List[BSONDocument]]("groups").get.map { g ⇒
            // Each group entry carries its own number, which becomes the map key; if two entries
            // share a number, the last one is kept.
            val examGroupNo = ExamGroupNo(g.getAs[Long]("examGroupNo").get)
            examGroupNo → ExamGroupRegistrationCapabilities(
              examGroupNo,
              g.getAs[Boolean]("canRegister").get,
              g.getAs[Boolean]("canUnregister").get,
              g.getAs[Boolean]("hasAccess").get
            )
          }.toMap
        )
      }
    }

  def setExamRegistrationState(examId: ExamId, state: ExamRegistrationState): Future[Ack.type] =
    wrap("setExamRegistrationState") {
      // Only the group map's values are written, because each group's examGroupNo is enough to
      // rebuild the keys on load.
      setState(examRegistrationStatesColl, "examId" → BSONLong(examId.value), state) { c ⇒
        BSONDocument(
          "canRegister" → c.canRegister,
          "canExchange" → c.canExchange,
          "canUnregister" → c.canUnregister,
          "hasAccess" → c.hasAccess,
          "groups" → c.groups.values.toList.map { g ⇒
            BSONDocument(
              "examGroupNo" → g.examGroupNo.value,
              "canRegister" → g.canRegister,
              "canUnregister" → g.canUnregister,
              "hasAccess" → g.hasAccess
            )
          }
        )
      }
    }

  def loadTokenRegistrationState(registrationId: RegistrationId): Future[TokenRegistrationState] =
    wrap("loadTokenRegistrationState") {
      loadState(tokenRegistrationStatesColl, "registrationId" → BSONString(registrationId.value)) { c ⇒
        TokenRegistrationCapabilities(
          RegistrationRoundId(c.getAs[Long]("registrationRoundId").get),
          c.getAs[List[BSONDocument]]("courses").get.groupBy(_.getAs[String]("courseId").get).map {
            case (courseId, terms) ⇒
              CourseId(courseId) → terms.map { t ⇒
                TermId(t.getAs[String]("termId").get) →
                  CourseInRegistrationCapabilities(t.getAs[Boolean]("isAvailable").get)
              }.toMap
          }
        )
      }
    }

  def setTokenRegistrationState(registrationId: RegistrationId, state: TokenRegistrationState): Future[Ack.type] =
    wrap("setTokenRegistrationState") {
      setState(tokenRegistrationStatesColl, "registrationId" → BSONString(registrationId.value), state) { c ⇒
        // The nested map is flattened into one entry per course and term, so a course with an
        // empty term map leaves no entry and is absent after a reload.
        BSONDocument(
          "registrationRoundId" → c.registrationRoundId.value,
          "courses" → (for {
            (courseId, terms) ← c.courses.toList
            (termId, capabilities) ← terms.toList
          } yield BSONDocument(
            "courseId" → courseId.value,
            "termId" → termId.value,
            "isAvailable" → capabilities.isAvailable
          ))
        )
      }
    }

  /**
   * No document for the key fails the Future with NoSuchElementException.
   */
  def loadState[T](coll: BSONCollection, key: (String, BSONValue))(
    capabilities: BSONDocument ⇒ T
  ): Future[RegistrationStateBase[T]] =
    coll.find(BSONDocument(key)).one[BSONDocument].map { found ⇒
      val doc = found.get
      // A state name missing from states throws NoSuchElementException and fails the Future. start
      // and end are stored as millisecond BSON dates and rebuilt with Joda's DateTime in the
      // default time zone.
      RegistrationStateBase(
        states(doc.getAs[String]("state").get),
        doc.getAs[BSONDateTime]("start").map(d ⇒ new DateTime(d.value)),
        doc.getAs[BSONDateTime]("end").map(d ⇒ new DateTime(d.value)),
        doc.getAs[BSONDocument]("capabilities").map(capabilities),
        doc.getAs[Boolean]("isDirty").get,
        doc.getAs[Int]("epoch").get,
        doc.getAs[Int]("version").get
      )
    }

  /**
   * Replaces the whole document of the key, creating it if absent.
   */
  def setState[T](coll: BSONCollection, key: (String, BSONValue), state: RegistrationStateBase[T])(
    capabilities: T ⇒ BSONDocument
  ): Future[Ack.type] =
    // start, end and capabilities are optional fields that loadState reads back as None when
    // absent; isDirty, epoch and version are always written because loadState requires them.
    coll.update(
      BSONDocument(key),
      BSONDocument(
        key,
        "state" → state.state.toString,
        "start" → state.start.map(d ⇒ BSONDateTime(d.getMillis)),
        "end" → state.end.map(d ⇒ BSONDateTime(d.getMillis)),
        "capabilities" → state.capabilities.map(capabilities),
        "isDirty" → state.isDirty,
        "epoch" → state.epoch,
        "version" → state.version
      ),
      upsert = true
    ).map(_ ⇒ Ack)
}

/**
 * Lists the states that loadState can decode; a state saved by its toString but missing here
 * cannot be loaded back.
 */
object MongoRegistrationStatesStorage {
  /** Every state by the name it is stored under. */
  val states: Map[String, RegistrationState] = Seq(
    UndefinedRegistration, PendingRegistration, MicroRound, MicroBreak, SuspendedRegistration, FinishedRegistration
  ).map(state ⇒ state.toString → state).toMap
}
