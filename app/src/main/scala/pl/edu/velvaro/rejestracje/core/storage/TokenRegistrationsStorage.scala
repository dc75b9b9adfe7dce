package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.{Ack, CourseEditionKey, CourseLink}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ClassGroupNo, CourseUnitId, RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage.{ClassGroupRegistrationStats, StudentTokenRegistration, TokenRegistrations}

/**
 * Interface odpowiedzialny za przechowywanie danych dotyczących zapisów na edycje przedmiotów
 * i nadsyłanych przez studentów preferencjach tych zapisów (deklarowanych za pomocą tokenów).
 */
//noinspection ScalaStyle
trait TokenRegistrationsStorage {

  /**
   * Załaduj identyfikatory studentów, którzy wzięli udział w rejestracji
   */
  def loadEffectiveStudentsForTokenRegistration(registrationId: RegistrationId): Future[Set[UserId]]

  /**
   * Załaduj preferencje zapisów się zadanego studenta
   */
  def loadStudentTokenRegistration(userId: UserId, registrationId: RegistrationId): Future[StudentTokenRegistration]

  /**
   * Ustaw preferencje zapisów się zadanego studenta
   */
  def setStudentTokenRegistration(userId: UserId,
                                  registrationId: RegistrationId,
                                  studentTokenRegistration: StudentTokenRegistration): Future[Ack]

  /**
   * Załaduj preferencje zapisów się na zadaną rejestrację wszystkich studentów.
   */
  def loadTokenRegistrations(registrationId: RegistrationId): Future[TokenRegistrations]

  /**
   * Usuń dane o preferencjach wszystkich studentów
   */
  def clearTokenRegistrations(registrationId: RegistrationId): Future[Ack]

  /**
   * Usuń statystyki rejestracji
   */
  def clearTokenRegistrationStats(registrationId: RegistrationId): Future[Ack]

  /**
   * Przelicza i ustaw statystyki rejestracji
   */
  def collectTokenRegistrationStats(registrationId: RegistrationId): Future[Ack]

  /**
   * Załaduj statystyki rejestracji
   */
  def loadTokenRegistrationStats(registrationId: RegistrationId): Future[Map[CourseUnitId, Map[ClassGroupNo, ClassGroupRegistrationStats]]]

  /**
   * Zmień statystyki rejestracji
   */
  def addTokenRegistrationStats(registrationId: RegistrationId,
                                courseUnitId: CourseUnitId, classGroupNo: ClassGroupNo,
                                increase: Boolean, isWantUnregister: Boolean): Future[Ack]

  /**
   * Zmień statystyki wymian w ramach danej rejestracji
   */
  def addTokenExchangeStats(registrationId: RegistrationId,
                            courseUnitIdIn: CourseUnitId, classGroupNoIn: ClassGroupNo,
                            courseUnitIdOut: CourseUnitId, classGroupNoOut: ClassGroupNo,
                            doAdd: Boolean): Future[Ack]
}

//noinspection ScalaStyle
object TokenRegistrationsStorage {

  case class StudentTokenRegistration(version: Int,
                                      wantRegister: Map[CourseEditionKey, StudentTokenRegistrationCourseEdition],
                                      wantExchange: Seq[StudentTokenRegistrationExchange],
                                      wantUnregister: Map[CourseUnitId, ClassGroupNo])

  object StudentTokenRegistration {
    /**
     * Version 0 with every collection empty, used as the starting value for a student who has no
     * stored preferences.
     */
    def empty = StudentTokenRegistration(0, Map.empty, Seq.empty, Map.empty)
  }

  case class StudentTokenRegistrationCourseEdition(courseLink: Option[CourseLink],
                                                   courseUnits: Map[CourseUnitId, Seq[ClassGroupNo]])

  object StudentTokenRegistrationCourseEdition {
    def empty = StudentTokenRegistrationCourseEdition(None, Map.empty)
  }

  /**
   * One exchange wish: leave the source group of a course unit for the target group.
   */
  case class StudentTokenRegistrationExchange(sourceCourseUnitId: CourseUnitId, sourceClassGroupNo: ClassGroupNo,
                                              targetCourseUnitId: CourseUnitId, targetClassGroupNo: ClassGroupNo)

  /**
   * Holds the same three fields as StudentTokenRegistration for all students, each keyed by UserId
   * first, so one student's data is read by looking up the same user in each map.
   */
  case class TokenRegistrations(wantRegister: Map[UserId, Map[CourseEditionKey, StudentTokenRegistrationCourseEdition]],
                                wantExchange: Map[UserId, Seq[StudentTokenRegistrationExchange]],
                                wantUnregister: Map[UserId, Map[CourseUnitId, ClassGroupNo]])

  /**
   * Counters for one class group, stored per course unit and group number as returned by
   * loadTokenRegistrationStats.
   */
  case class ClassGroupRegistrationStats(wantRegisterCount: Int,
                                         wantExchangeInCount: Int, wantExchangeOutCount: Int,
                                         wantUnregisterCount: Int)

}
