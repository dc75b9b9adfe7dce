/*
 * Implements TokenRegistrationsStorage on the two Cassandra tables. Each student's request is
 * converted to the Temp shape, written as JSON, and parsed back on load. Class-group counters
 * change in two ways. Individual calls move single counters, while collectTokenRegistrationStats
 * wipes a registration's counters and rebuilds them from the stored requests. db comes from the
 * required CassandraDataStorageBase, and each operation is wrapped in logIt with its name.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.Future

import spray.json._

import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage._

import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraTokenRegistrationStorage._

trait CassandraTokenRegistrationsStorage extends pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage {
  // This trait can only be mixed into a CassandraDataStorageBase, which supplies db.
  this: CassandraDataStorageBase =>

  import cassandraJsonTranslators._

  /**
   * Flattens the model for JSON. The wantRegister map becomes a sequence of pairs, a course link
   * becomes a tuple, and each exchange becomes a 4-tuple in source-then-target order.
   */
  def fromModelToCassandra(model: StudentTokenRegistration): StudentTokenRegistrationTemp = {
    StudentTokenRegistrationTemp(
      version = model.version,
      wantRegister = model.wantRegister.map {
        case (key: CourseEditionKey, edition: StudentTokenRegistrationCourseEdition) =>
          (
            CourseEditionKeyTemp(key.courseId, key.termId),
            StudentTokenRegistrationCourseEditionTemp(
              courseLink = edition.courseLink.map(courseLink =>
                (courseLink.programmeStudentId, courseLink.stageStudentId)),
              courseUnits = edition.courseUnits
            )
          )
      }.toSeq,
      wantExchange = model.wantExchange.map { exchange =>
        (
          exchange.sourceCourseUnitId,
          exchange.sourceClassGroupNo,
          exchange.targetCourseUnitId,
          exchange.targetClassGroupNo
        )
      },
      wantUnregister = model.wantUnregister
    )
  }

  /**
   * Reverses fromModelToCassandra. If the stored sequence held the same course edition key twice,
   * toMap keeps the later entry.
   */
  def fromCassandraToModel(row: StudentTokenRegistrationTemp): StudentTokenRegistration = {
    StudentTokenRegistration(
      version = row.version,
      wantRegister = row.wantRegister.map {
        case (key: CourseEditionKeyTemp, edition: StudentTokenRegistrationCourseEditionTemp) =>
          CourseEditionKey(key.courseId, key.termId) ->
            StudentTokenRegistrationCourseEdition(
              courseLink = edition.courseLink.map {
                case (programmeStudentId, stageStudentIdOption) =>
                  CourseLink(programmeStudentId, stageStudentIdOption)
              },
              courseUnits = edition.courseUnits
            )
      }.toMap,
      wantExchange = row.wantExchange.map {
        case (
          sourceCourseUnitId,
          sourceClassGroupNo,
          targetCourseUnitId,
          targetClassGroupNo
          ) =>
          StudentTokenRegistrationExchange(
            sourceCourseUnitId,
            sourceClassGroupNo,
            targetCourseUnitId,
            targetClassGroupNo
          )
      },
      wantUnregister = row.wantUnregister
    )
  }

  /**
   * Both table handles are read from db once, when the trait is initialised.
   */
  val student_token_registrations_table = db.student_token_registrations_table
  val token_stats = db.token_registration_stats

  /**
   * Collects the user ids that have a stored row for the registration; the set drops duplicates.
   */
  override def loadEffectiveStudentsForTokenRegistration(registrationId: RegistrationId): Future[Set[UserId]] = logIt("loadEffectiveStudentsForTokenRegistration") {
    student_token_registrations_table.getUserIdsByRegistrationId(registrationId.value).map { results =>
      results.map(UserId).toSet
    }
  }

  /**
   * result.get throws when the user has no row, so the returned Future fails instead of yielding
   * an empty registration.
   */
  override def loadStudentTokenRegistration(
                                             userId: UserId, registrationId: RegistrationId
                                           ): Future[StudentTokenRegistration] = logIt("loadStudentTokenRegistration") {
    student_token_registrations_table.getRegistrationForUser(registrationId.value, userId.value).map { result =>
      fromCassandraToModel(JsonParser(result.get).convertTo[StudentTokenRegistrationTemp])
    }
  }

  /**
   * Serialises the whole request and upserts it, overwriting anything stored earlier for this
   * user. The counters are not touched here.
   */
  override def setStudentTokenRegistration(
                                            userId: UserId, registrationId: RegistrationId,
                                            studentTokenRegistration: StudentTokenRegistration
                                          ): Future[Ack.type] = logIt("setStudentTokenRegistration") {
    student_token_registrations_table.updateRegistrationForUser(
      registrationId.value,
      userId.value,
      fromModelToCassandra(studentTokenRegistration).toJson.toString
    ).map(result => Ack)
  }

  /**
   * Groups rows by user. The clustering key allows only one row per user, so head takes that row.
   * Users whose register, exchange or unregister part is empty are left out of that part's map.
   */
  override def loadTokenRegistrations(
                                       registrationId: RegistrationId
                                     ): Future[TokenRegistrations] = logIt("loadTokenRegistrations") {
    student_token_registrations_table.getByRegistrationId(registrationId.value).map { results =>
      results.groupBy(_.userId).map {
        case (key: Long, listOfValues: List[StudentTokenRegistrationRow]) =>
          (UserId(key), fromCassandraToModel(JsonParser(listOfValues.head.studentTokenRegistration).convertTo[StudentTokenRegistrationTemp]))
      }.toSeq
    }.map { studentTokenRegistrations =>
      TokenRegistrations(
        wantRegister = studentTokenRegistrations.collect {
          case (userId, registration) if registration.wantRegister.nonEmpty =>
            userId -> registration.wantRegister
        }.toMap,
        wantExchange = studentTokenRegistrations.collect {
          case (userId, registration) if registration.wantExchange.nonEmpty =>
            userId -> registration.wantExchange
        }.toMap,
        wantUnregister = studentTokenRegistrations.collect {
          case (userId, registration) if registration.wantUnregister.nonEmpty =>
            userId -> registration.wantUnregister
        }.toMap
      )
    }
  }

  /**
   * Removes all users' requests for the registration; the counters table is left as it is.
   */
  override def clearTokenRegistrations(registrationId: RegistrationId): Future[Ack.type] =
    logIt("clearTokenRegistrations") {
      student_token_registrations_table.removeRegistrationsById(registrationId.value).map(r => Ack)
    }

  /**
   * increase chooses increment or decrement. isWantUnregister chooses the unregister counter over
   * the register counter, so the four tuples cover every combination.
   */
  override def addTokenRegistrationStats(
                                          registrationId: RegistrationId,
                                          courseUnitId: CourseUnitId,
                                          classGroupNo: ClassGroupNo,
                                          increase: Boolean,
                                          isWantUnregister: Boolean
                                        ): Future[Ack] = logIt("addRegistrationStats") {
    (increase, isWantUnregister) match {
      case (true, false) =>
        token_stats.incrementWantRegister(registrationId.value, courseUnitId.value, classGroupNo.value).map(_ => Ack)
      case (false, false) =>
        token_stats.decrementWantRegister(registrationId.value, courseUnitId.value, classGroupNo.value).map(_ => Ack)
      case (true, true) =>
        token_stats.incrementWantUnregister(registrationId.value, courseUnitId.value, classGroupNo.value).map(_ => Ack)
      case (false, true) =>
        token_stats.decrementWantUnregister(registrationId.value, courseUnitId.value, classGroupNo.value).map(_ => Ack)
    }
  }

  override def addTokenExchangeStats(
                                      registrationId: RegistrationId,
                                      courseUnitIdIn: CourseUnitId,
                                      classGroupNoIn: ClassGroupNo,
                                      courseUnitIdOut: CourseUnitId,
                                      classGroupNoOut: ClassGroupNo,
                                      doAdd: Boolean
                                    ): Future[Ack] = logIt("addExchangeStats") {
    // The In update starts as soon as its Future is created, before the Out call. flatMap then
    // waits for both, and the result fails if either update fails. The In counter belongs to the
    // In group and the Out counter to the Out group.
    if (doAdd) {
      val exchangeIn = token_stats.incrementWantExchangeIn(registrationId.value, courseUnitIdIn.value, classGroupNoIn.value)
      token_stats.incrementWantExchangeOut(registrationId.value, courseUnitIdOut.value, classGroupNoOut.value).flatMap(_ => exchangeIn).map(_ => Ack)
    }
    else {
      val exchangeIn = token_stats.decrementWantExchangeIn(registrationId.value, courseUnitIdIn.value, classGroupNoIn.value)
      token_stats.decrementWantExchangeOut(registrationId.value, courseUnitIdOut.value, classGroupNoOut.value).flatMap(_ => exchangeIn).map(_ => Ack)
    }
  }

  override def clearTokenRegistrationStats(
                                            registrationId: RegistrationId
                                          ): Future[Ack.type] = logIt("clearTokenRegistrationStats") {
    token_stats.deleteStats(registrationId.value).map(r => Ack)
  }

  /**
   * Counts the stored requests anew: each wanted class group, each exchange into the target group
   * and out of the source group, and each wish to unregister.
   */
  override def collectTokenRegistrationStats(registrationId: RegistrationId): Future[Ack.type] = logIt("collectTokenRegistrationStats") {
    // The stored rows are read first. The old counters are then deleted before the new sums are
    // added, because counters only add and would otherwise pile onto the previous values.
    for {
      rows <- student_token_registrations_table.getByRegistrationId(registrationId.value)
      registrations = rows.map(row => fromCassandraToModel(JsonParser(row.studentTokenRegistration).convertTo[StudentTokenRegistrationTemp]))
      _ <- token_stats.deleteStats(registrationId.value)
      _ <- Future.sequence(countTokenRegistrationStats(registrationId.value, registrations).map(token_stats.addCounts))
    } yield Ack
  }

  /**
   * Turns each request into a key of course unit and class group, paired with a four-slot vector
   * for register, exchange-in, exchange-out and unregister. Vectors with the same key are then
   * summed. For example, suppose A wants groups 1 and 2 of unit 10, and B exchanges from group 1
   * to group 2. Key (10, 1) gets 1, 0, 1, 0 and key (10, 2) gets 1, 1, 0, 0. Groups that nobody
   * names produce no stat.
   */
  def countTokenRegistrationStats(registrationId: String, registrations: List[StudentTokenRegistration]): Iterable[TokenRegistrationStat] =
    registrations.flatMap { r =>
      r.wantRegister.values.toList.flatMap(_.courseUnits).flatMap { case (courseUnitId, classGroupNos) =>
        classGroupNos.map(classGroupNo => (courseUnitId, classGroupNo) -> Seq(1L, 0L, 0L, 0L))
      } ++ r.wantExchange.flatMap { e =>
        Seq((e.targetCourseUnitId, e.targetClassGroupNo) -> Seq(0L, 1L, 0L, 0L),
          (e.sourceCourseUnitId, e.sourceClassGroupNo) -> Seq(0L, 0L, 1L, 0L))
      } ++ r.wantUnregister.toList.map(_ -> Seq(0L, 0L, 0L, 1L))
    }.groupBy(_._1).map { case ((courseUnitId, classGroupNo), counts) =>
      // transpose sums slot by slot; this works because every vector built above has four entries.
      val sums = counts.map(_._2).transpose.map(_.sum)
      TokenRegistrationStat(registrationId, courseUnitId.value, classGroupNo.value, sums(0), sums(1), sums(2), sums(3))
    }

  /**
   * Nests the stats by course unit and then by class group. The table key allows one row per
   * group, so head is that row. Counters are converted to Int with toInt, which keeps only the low
   * 32 bits of values outside the Int range.
   */
  override def loadTokenRegistrationStats(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, ClassGroupRegistrationStats]]] = logIt("loadTokenRegistrationStats") {
    token_stats.getStats(registrationId.value).map { listOfStats =>
      listOfStats.groupBy(stats => stats.courseUnitId).map {
        case (courseUnitId: Long, unitStats: List[TokenRegistrationStat]) =>
          CourseUnitId(courseUnitId) -> unitStats.groupBy(stats => stats.classGroupNo).map {
            case (classGroupNo: Long, stats) =>
              ClassGroupNo(classGroupNo) -> ClassGroupRegistrationStats(
                stats.head.wantRegisterCount.toInt,
                stats.head.wantExchangeInCount.toInt,
                stats.head.wantExchangeOutCout.toInt,
                stats.head.wantUnregisterCount.toInt
              )
          }
      }
    }
  }

}
