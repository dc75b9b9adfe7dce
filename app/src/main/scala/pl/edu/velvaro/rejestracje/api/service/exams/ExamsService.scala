/*
 * Serves the HTTP routes for examination sessions, exams, their registration capabilities and
 * stats, and a student's own exam registrations. Public read routes are compressed and cached, and
 * their data comes from ExamsServiceUtils, which is built from the database, data storage and
 * faculty filter. Student routes need an authenticated session and an available service.
 * Registration changes are also throttled, turned into ExamRegistrationAction messages and sent to
 * the student's actor, which must reply with an Ack.
 */
package pl.edu.velvaro.rejestracje.api.service.exams

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.api.service.{ServiceBase, UserAuthenticator}
import pl.edu.velvaro.rejestracje.api.session.UserSession
import pl.edu.velvaro.rejestracje.api.utils.{ServiceAvailabilityMonitor, Throttler}
import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.{Ack, ExamSlotKey}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.action.exam.ExamRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.action.exam.ExamRegistrationAction._
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient

import scala.collection.convert.decorateAll._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class ExamsService(
    manager: ActorRef,
    userAuthenticator: UserAuthenticator,
    usosApiClient: UsosApiClient,
    database: Database,
    dataStorage: DataStorage,
    config: Config,
    actorLookup: ActorLookup,
    availabilityMonitor: ServiceAvailabilityMonitor
)(
    implicit system: ActorSystem,
    executionContext: ExecutionContext,
    statsd: StatsDClient
) extends ServiceBase(
  manager,
  userAuthenticator,
  usosApiClient,
  database,
  config
) with JsonFormats {

  // A filter whose config entry is missing or unreadable stays None
  val facultyIdFilter = Map[String, Option[Set[FacultyId]]](
    "include-faculties" -> Try {
      // Each configured string becomes a FacultyId, and repeated entries collapse in the set, so a
      // list with "A" twice gives one element.
      registrationsConfig.getStringList("exam.include-faculties").asScala.map(FacultyId).toSet
    }.toOption,
    "exclude-faculties" -> Try {
      registrationsConfig.getStringList("exam.exclude-faculties").asScala.map(FacultyId).toSet
    }.toOption
  )

  val throttler = new Throttler(serviceConfig.getConfig("throttle"))

  /**
   * Vals initialise in declaration order, so this must stay below facultyIdFilter, or it would
   * receive null.
   */
  val examsServiceUtils = new ExamsServiceUtils(database, dataStorage, facultyIdFilter)
  import examsServiceUtils._

  /**
   * Alternatives joined by ~ are tried in order, and the first one that matches the request
   * handles it.
   */
  val route =
    pathPrefix("examination_sessions") {
      anyParam('examination_session_id).as(ExaminationSessionId) { examinationSessionId =>
        pathEnd {
          (withCompression & withCache(86400)) {
            getWithComplete(getExaminationSessionData(examinationSessionId))
          }
        }
      }
    } ~
    pathPrefix("exams") {
      // A non-numeric exam_id fails the Long conversion, so this branch rejects the request.
      anyParam('exam_id.as[Long]).as(ExamId) { examId =>
        pathEnd {
          (withCompression & withCache(86400)) {
            getWithComplete(getExamData(examId))
          }
        } ~
        path("capabilities") {
          anyParam('epoch.as[Int]) { epoch =>
            (withCompression & withCache(86400)) {
              getWithComplete(getExamRegistrationCapabilities(examId, epoch))
            }
          }
        } ~
        path("stats") {
          (withCompression & withCache(5)) {
            // Stats use a cache value of 5, much shorter than the 86400 used by the other read
            // routes.
            getWithComplete(getExamRegistrationStats(examId))
          }
        }
      }
    } ~
    pathPrefix("student") {
      (withAuthentication & withServiceAvilabilityVerification(availabilityMonitor)) {
        // The userId drives the read routes, while the whole session is passed on to
        // registrationRequest.
        case userSession @ UserSession(_, userId) =>
          path("exams") {
            getWithComplete(getStudentExamsWithUnmetAdmissionConditions(userId))
          } ~
          pathPrefix("exam_registrations") {
            pathEnd {
              // The branch with exam_id is tried first, and a bare request falls through to the
              // legacy listing.
              anyParam('exam_id.as[Long]).as(ExamId) { examId =>
                getWithComplete(getStudentExamRegistration(userId, examId))
              } ~
              getWithComplete(getLegacyStudentExamsWithUnmetAdmissionConditions(userId))
            } ~
            withThrottling(throttler) {
              // The one throttler instance is shared by every register, exchange and unregister
              // request that reaches here.
              anyParam('exam_id.as[Long]).as(ExamId) { examId =>
                anyParam('exam_group_no.as[Long]).as(ExamGroupNo) { examGroupNo =>
                  anyParam('exam_slot_no.as[Long]).as(ExamSlotNo) { examSlotNo =>
                    // All three parameters are required for register and exchange, while
                    // unregister below needs only exam_id.
                    val examSlotKey = ExamSlotKey(examId, examGroupNo, examSlotNo)

                    path("register") {
                      anyParam('priority.as[Int]) { priority =>
                        // PUT needs a priority, and DELETE falls through to the abandon branch
                        // whether or not one is given.
                        putWithComplete(registrationRequest(WantRegister(examSlotKey, priority))(userSession))
                      } ~
                      deleteWithComplete(registrationRequest(AbandonRegister(examSlotKey))(userSession))
                    } ~
                    path("exchange") {
                      anyParam('priority.as[Int]) { priority =>
                        putWithComplete(registrationRequest(WantExchange(examSlotKey, priority))(userSession))
                      } ~
                      deleteWithComplete(registrationRequest(AbandonExchange(examSlotKey))(userSession))
                    }
                  }
                } ~
                path("unregister") {
                  putWithComplete(registrationRequest(WantUnregister(examId))(userSession)) ~
                  deleteWithComplete(registrationRequest(AbandonUnregister(examId))(userSession))
                }
              }
            }
          }
      }
    }

  /**
   * The student's actor comes from studentCache and is asked with the shared timeout. A failed
   * lookup, a timeout or a reply that is not an Ack fails the returned future.
   */
  def registrationRequest(action: ExamRegistrationAction)(implicit userSession: UserSession): Future[Ack] = {
    studentCache.get(userSession.userId).flatMap(student => (student ? action)(timeout).mapTo[Ack])
  }
}
