/*
 * Keeps students' token registration requests in Cassandra using phantom tables, together with
 * per-class-group request counters. StudentTokenRegistrations stores one row per registration id
 * and user id, and the whole request is kept as a JSON string. The Temp case classes and the
 * spray-json formats in cassandraJsonTranslators give that JSON its shape. TokenRegistrationStats
 * holds four counters per registration, course unit and class group. Its methods move those
 * counters by one, or by whole sums through addCounts. Every query returns a Future and runs
 * through the RootConnector mixed into the abstract Concrete classes.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import com.websudos.phantom.dsl._
import scala.concurrent.Future

import spray.json._

import pl.edu.velvaro.rejestracje.api.DefaultJsonFormats._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

object CassandraTokenRegistrationStorage {

  /**
   * JSON shape of one student's request. wantRegister is a sequence of key and edition pairs, and
   * each exchange is a plain 4-tuple. spray-json writes tuples as JSON arrays, so an exchange is
   * stored as a four-element array in source-then-target order.
   */
  case class StudentTokenRegistrationTemp(
                                           version: Int,
                                           wantRegister: Seq[(CourseEditionKeyTemp, StudentTokenRegistrationCourseEditionTemp)],
                                           wantExchange: Seq[(CourseUnitId, ClassGroupNo, CourseUnitId, ClassGroupNo)],
                                           wantUnregister: Map[CourseUnitId, ClassGroupNo]
                                         )

  case class CourseEditionKeyTemp(
                                   courseId: CourseId,
                                   termId: TermId
                                 )

  /**
   * courseLink is a pair of the programme student id and an optional stage student id, so a
   * missing stage id stays distinguishable from a missing link.
   */
  case class StudentTokenRegistrationCourseEditionTemp(
                                                        courseLink: Option[(ProgrammeStudentId, Option[StageStudentId])],
                                                        courseUnits: Map[CourseUnitId, Seq[ClassGroupNo]]
                                                      )

  case class StudentTokenRegistrationExchangeTemp(
                                                   sourceCourseUnitId: CourseUnitId,
                                                   sourceClassGroupNo: ClassGroupNo,
                                                   targetCourseUnitId: CourseUnitId,
                                                   targetClassGroupNo: ClassGroupNo
                                                 )

  /**
   * The order of these vals matters because object fields initialise top to bottom. strTempFormat
   * needs cekTempFormat and strceTempFormat implicitly when it is built, so moving it above them
   * would capture uninitialised values.
   */
  object cassandraJsonTranslators extends DefaultJsonProtocol {
    implicit val cekTempFormat = jsonFormat2(CourseEditionKeyTemp)
    implicit val strceTempFormat = jsonFormat2(StudentTokenRegistrationCourseEditionTemp)
    implicit val streTempFormat = jsonFormat4(StudentTokenRegistrationExchangeTemp)
    implicit val strTempFormat = jsonFormat4(StudentTokenRegistrationTemp)
  }

  /**
   * studentTokenRegistration holds the JSON text of a StudentTokenRegistrationTemp, not a parsed
   * structure.
   */
  case class StudentTokenRegistrationRow(
                                          registrationId: String,
                                          userId: Long,
                                          studentTokenRegistration: String
                                        )

  /**
   * registrationId is the partition key and userId the clustering key, so each registration holds
   * at most one row per user and all of a registration's rows are read or deleted together.
   */
  class StudentTokenRegistrations extends CassandraTable[ConcreteStudentTokenRegistrations, StudentTokenRegistrationRow] {

    object registrationId extends StringColumn(this) with PartitionKey[String]

    object userId extends LongColumn(this) with PrimaryKey[Long]

    object studentTokenRegistration extends StringColumn(this)

    override def fromRow(r: Row): StudentTokenRegistrationRow = {
      StudentTokenRegistrationRow(
        registrationId(r),
        userId(r),
        studentTokenRegistration(r)
      )
    }
  }

  abstract class ConcreteStudentTokenRegistrations extends StudentTokenRegistrations with RootConnector {

    /**
     * Reads the whole partition, meaning every user's row for this registration id.
     */
    def getByRegistrationId(registrationId: String): Future[List[StudentTokenRegistrationRow]] = {
      select.where(_.registrationId eqs registrationId).fetch
    }

    def getUserIdsByRegistrationId(registrationId: String): Future[List[Long]] = {
      select(_.userId).where(_.registrationId eqs registrationId).fetch
    }

    /**
     * Resolves to None when the user has no row under this registration.
     */
    def getRegistrationForUser(registrationId: String, userId: Long): Future[Option[String]] = {
      select(_.studentTokenRegistration).where(_.registrationId eqs registrationId).and(_.userId eqs userId).one()
    }

    /**
     * A Cassandra UPDATE is an upsert, so this creates the row when it is absent. It also replaces
     * the whole JSON value, never merging with the old one.
     */
    def updateRegistrationForUser(
                                   registrationId: String,
                                   userId: Long,
                                   studentTokenRegistration: String
                                 ): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId).and(_.userId eqs userId)
        .modify(_.studentTokenRegistration setTo studentTokenRegistration).future()
    }

    /**
     * Deletes the entire partition, removing every user's request for this registration id.
     */
    def removeRegistrationsById(registrationId: String): Future[ResultSet] = {
      delete.where(_.registrationId eqs registrationId).future()
    }

    /**
     * Uses IN on the partition key to remove several registrations in one statement.
     */
    def removeRegistrationsByIds(registrationIds: List[String]): Future[ResultSet] = {
      delete.where(_.registrationId in registrationIds).future()
    }
  }

  /**
   * Snapshot of one class group's counters; wantExchangeOutCout counts requests to leave this
   * group in an exchange.
   */
  case class TokenRegistrationStat(
                                    registrationId: String,
                                    courseUnitId: Long,
                                    classGroupNo: Long,
                                    wantRegisterCount: Long,
                                    wantExchangeInCount: Long,
                                    wantExchangeOutCout: Long,
                                    wantUnregisterCount: Long
                                  )

  /**
   * The key is registration, course unit and class group. The other columns are counters, which
   * Cassandra changes only by increment or decrement; a counter never written reads as zero once
   * its row exists.
   */
  class TokenRegistrationStats extends CassandraTable[ConcreteTokenRegistrationStats, TokenRegistrationStat] {

    object registrationId extends StringColumn(this) with PartitionKey[String]

    object courseUnitId extends LongColumn(this) with PrimaryKey[Long]

    object classGroupNo extends LongColumn(this) with PrimaryKey[Long]

    object wantRegisterCount extends CounterColumn(this)

    object wantExchangeInCount extends CounterColumn(this)

    object wantExchangeOutCout extends CounterColumn(this)

    object wantUnregisterCount extends CounterColumn(this)

    override def fromRow(r: Row): TokenRegistrationStat = {
      TokenRegistrationStat(
        registrationId(r),
        courseUnitId(r),
        classGroupNo(r),
        wantRegisterCount(r),
        wantExchangeInCount(r),
        wantExchangeOutCout(r),
        wantUnregisterCount(r))
    }
  }

  abstract class ConcreteTokenRegistrationStats extends TokenRegistrationStats with RootConnector {

    def getStats(
                  registrationId: String
                ): Future[List[TokenRegistrationStat]] = {
      select.where(_.registrationId eqs registrationId).fetch
    }

    def deleteStats(registrationId: String): Future[ResultSet] = {
      delete.where(_.registrationId eqs registrationId).future()
    }

    def deleteStatsForMany(registrationIds: List[String]): Future[ResultSet] = {
      delete.where(_.registrationId in registrationIds).future()
    }

    /**
     * Each of the eight methods below moves exactly one counter by one for the given key, and
     * creates the row if needed.
     */
    def incrementWantRegister(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantRegisterCount increment 1).future()
    }

    def decrementWantRegister(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantRegisterCount decrement 1).future()
    }

    def incrementWantExchangeIn(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantExchangeInCount increment 1).future()
    }

    def decrementWantExchangeIn(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantExchangeInCount decrement 1).future()
    }

    def incrementWantExchangeOut(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantExchangeOutCout increment 1).future()
    }

    def decrementWantExchangeOut(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantExchangeOutCout decrement 1).future()
    }

    def incrementWantUnregister(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantUnregisterCount increment 1).future()
    }

    def decrementWantUnregister(registrationId: String, courseUnitId: Long, classGroupNo: Long): Future[ResultSet] = {
      update.where(_.registrationId eqs registrationId)
        .and(_.courseUnitId eqs courseUnitId).and(_.classGroupNo eqs classGroupNo)
        .modify(_.wantUnregisterCount decrement 1).future()
    }

    /**
     * Adds each count of the given stat to the counter of its class group.
     */
    def addCounts(stat: TokenRegistrationStat): Future[ResultSet] = {
      // Adds all four sums in a single statement. For example, a stat with counts 2, 0, 1, 0
      // raises register by 2 and exchange-out by 1, and leaves the other two counters as they
      // were.
      update.where(_.registrationId eqs stat.registrationId)
        .and(_.courseUnitId eqs stat.courseUnitId).and(_.classGroupNo eqs stat.classGroupNo)
        .modify(_.wantRegisterCount increment stat.wantRegisterCount)
        .and(_.wantExchangeInCount increment stat.wantExchangeInCount)
        .and(_.wantExchangeOutCout increment stat.wantExchangeOutCout)
        .and(_.wantUnregisterCount increment stat.wantUnregisterCount).future()
    }
  }

}
