/*
 * Serves the token registration API. Public, cached routes read a registration and its courses,
 * capabilities and stats through TokensServiceUtils. Routes under /student, for an authenticated
 * user while the availability monitor allows, read the student's tokens, history, programmes and
 * preferences or send token actions. Each action goes to the student's actor obtained from the
 * student cache and completes with its Ack. Only the action routes are throttled, and each request
 * passes its parameter, authentication and availability checks before any data is loaded.
 */
package pl.edu.velvaro.rejestracje.api.service.tokens

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.server.Directive1
import akka.pattern.ask
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.api.service.{ServiceBase, UserAuthenticator}
import pl.edu.velvaro.rejestracje.api.session.UserSession
import pl.edu.velvaro.rejestracje.api.utils.{ServiceAvailabilityMonitor, Throttler}
import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.{Ack, ClassGroupKey, CourseLink}
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenRegistrationAction._
import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiClient

import scala.concurrent.{ExecutionContext, Future}

/**
 * The token twin of ExamsService: token registrations, a student's tokens and token
 * registrations, the free-token preference, and the token actions sent to the student.
 */
class TokensService(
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

  /**
   * As for the exam actions.
   */
  val throttler = new Throttler(serviceConfig.getConfig("throttle"))

  /**
   * Its methods are imported into the class so the route calls them bare; it reads the same
   * database and storage the service was given.
   */
  val tokensServiceUtils = new TokensServiceUtils(database, dataStorage, actorLookup)
  import tokensServiceUtils._

  /**
   * The course link of a register request: programme_student_id with an optional
   * stage_student_id, or none without programme_student_id.
   */
  val courseLink: Directive1[Option[CourseLink]] =
    (anyParam('programme_student_id.as[Long]).as(ProgrammeStudentId) &
      (anyParam('stage_student_id.as[Long]).as(StageStudentId).map(Option(_)) | provide(Option.empty[StageStudentId])))
      .tmap { case (programmeStudentId, stageStudentId) => Option(CourseLink(programmeStudentId, stageStudentId)) } |
    provide(Option.empty[CourseLink])

  /**
   * The first block needs no session. Registration data may be cached publicly for 86400 s (a
   * day); the epoch is in the query, so a request with a new epoch is a new URL. Stats are cached
   * for only 5 s.
   */
  val route =
    pathPrefix("token_registrations") {
      // registration_id is read before the path, so every route in this block needs it.
      anyParam('registration_id).as(RegistrationId) { registrationId =>
        pathEnd {
          anyParam('epoch.as[Int]) { epoch =>
            (withCompression & withCache(86400)) {
              getWithComplete(getTokenRegistration(registrationId, epoch))
            }
          }
        } ~
        path("simple") {
          (withCompression & withCache(86400)) {
            // The simple form takes no epoch parameter but is cached for as long.
            getWithComplete(getSimpleTokenRegistration(registrationId))
          }
        } ~
        path("course") {
          // Both course_id and term_id are needed to pick one course edition.
          anyParam('course_id).as(CourseId) { courseId =>
            anyParam('term_id).as(TermId) { termId =>
              (withCompression & withCache(86400)) {
                getWithComplete(getCourse(registrationId, courseId, termId))
              }
            }
          }
        } ~
        path("capabilities") {
          anyParam('epoch.as[Int]) { epoch =>
            (withCompression & withCache(86400)) {
              // Capabilities exist only during a micro round; in any other state the utils fail
              // the request.
              getWithComplete(getTokenRegistrationCapabilities(registrationId, epoch))
            }
          }
        } ~
        path("stats") {
          (withCompression & withCache(5)) {
            getWithComplete(getTokenRegistrationStats(registrationId))
          }
        }
      }
    } ~
    pathPrefix("student") {
      (withAuthentication & withServiceAvilabilityVerification(availabilityMonitor)) {
        // The pattern names the whole session for the action requests and its user id for the
        // reads.
        case userSession @ UserSession(_, userId) =>
          path("tokens") {
            getWithComplete(getStudentTokens(userId))
          } ~
          path("token_history") {
            getWithComplete(getStudentTokenRegistered(userId))
          } ~
          path("programmes") {
            getWithComplete(getProgrammeStudents(userId))
          } ~
          pathPrefix("preferences") {
            pathEnd {
              // Read straight from the storage, without TokensServiceUtils.
              getWithComplete(dataStorage.loadStudentPreferences(userId))
            } ~
            path("only_free_tokens") {
              anyParam('registration_id).as(RegistrationId) { registrationId =>
                // PUT adds this registration to the only-free-tokens preference and DELETE removes
                // it; the method picks which one runs.
                putWithComplete(dataStorage.addStudentPreference(userId, registrationId)) ~
                deleteWithComplete(dataStorage.removeStudentPreference(userId, registrationId))
              }
            }
          } ~
          pathPrefix("token_registrations") {
            // Under /student the same prefix serves the signed-in student's own state in the
            // registration; its pathEnd GET stands outside withThrottling.
            anyParam('registration_id).as(RegistrationId) { registrationId =>
              pathEnd {
                getWithComplete(getStudentTokenRegistration(userId, registrationId))
              } ~
              withThrottling(throttler) {
                // Every action names a class group (the source one of an exchange); an exchange
                // also names its target.
                anyParam('course_unit_id.as[Long]).as(CourseUnitId) { courseUnitId =>
                  anyParam('class_group_no.as[Long]).as(ClassGroupNo) { classGroupNo =>
                    // Built once per request and shared by the three action paths below.
                    val classGroupKey = ClassGroupKey(courseUnitId, classGroupNo)

                    path("register") {
                      // PUT requires a priority. DELETE abandons a pending request and takes no
                      // priority.
                      anyParam('priority.as[Int]) { priority =>
                        courseLink { courseLink =>
                          // With no programme_student_id, the course link passed here is None.
                          putWithComplete(registrationRequest(
                            WantRegister(registrationId, classGroupKey, priority, courseLink))(userSession))
                        }
                      } ~
                      deleteWithComplete(registrationRequest(AbandonRegister(registrationId, classGroupKey))(userSession))
                    } ~
                    path("exchange") {
                      // The target course unit and group are required for both PUT and DELETE;
                      // only PUT needs a priority.
                      anyParam('target_course_unit_id.as[Long]).as(CourseUnitId) { targetCourseUnitId =>
                        anyParam('target_class_group_no.as[Long]).as(ClassGroupNo) { targetClassGroupNo =>
                          val targetClassGroupKey = ClassGroupKey(targetCourseUnitId, targetClassGroupNo)
                          anyParam('priority.as[Int]) { priority =>
                            putWithComplete(registrationRequest(
                              WantExchange(registrationId, classGroupKey, targetClassGroupKey, priority))(userSession))
                          } ~
                          deleteWithComplete(registrationRequest(
                            AbandonExchange(registrationId, classGroupKey, targetClassGroupKey))(userSession))
                        }
                      }
                    } ~
                    path("unregister") {
                      // Unregistering takes neither a priority nor a course link.
                      putWithComplete(registrationRequest(WantUnregister(registrationId, classGroupKey))(userSession)) ~
                      deleteWithComplete(registrationRequest(AbandonUnregister(registrationId, classGroupKey))(userSession))
                    }
                  }
                }
              }
            }
          }
      }
    }

  /**
   * The action goes to the student's own actor, found through the student cache, not to the
   * Manager; the explicit timeout is ServiceBase's.
   */
  def registrationRequest(action: TokenRegistrationAction)(implicit userSession: UserSession): Future[Ack] = {
    // As for the exam actions: a reply other than Ack, or none within the timeout, fails the future.
    studentCache.get(userSession.userId).flatMap(student => (student ? action)(timeout).mapTo[Ack])
  }
}
