/*
 * Data model for token-based course registrations. A registration nests rounds, and rounds nest
 * token allotments; courses nest course units, then class groups, then meetings, rooms and
 * buildings. Student-side records describe token balances and what a student has registered, wants
 * to register or wants to exchange. TokenRegistration is the only class with behaviour: it
 * compares its rounds with the current clock to build a TokenRegistrationState. All other classes
 * are immutable case classes with no checks on their values.
 */
package pl.edu.velvaro.rejestracje.api.service.tokens

import com.github.nscala_time.time.Imports._

import pl.edu.velvaro.rejestracje.core.Common.{CourseLink, LangDict}
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages.TokenRegistrationState
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState

object TokensServiceData {

  /**
   * Summary form of a registration, carrying its faculty but no courses or token prices. Its
   * rounds are a Set, so they have no order, unlike the Seq in TokenRegistration.
   */
  case class SimpleTokenRegistration(description: LangDict,
                                     id: RegistrationId,
                                     isLinkMandatory: Boolean,
                                     message: LangDict,
                                     rounds: Set[TokenRegistrationRound],
                                     shortDescription: LangDict,
                                     status: RegistrationStatus,
                                     faculty: Faculty,
                                     registrationType: RegistrationType)

  /**
   * One round's time window. TokenRegistration compares dateFrom and dateTo with the clock, and
   * both ends count as inside the round. Nothing here checks that dateFrom is not after dateTo.
   */
  case class TokenRegistrationRound(dateFrom: DateTime,
                                    dateTo: DateTime,
                                    firstRoundCalibration: Option[Long],
                                    hasPriorities: Option[Boolean],
                                    id: RegistrationRoundId,
                                    isDedicated: Boolean,
                                    isExchange: Boolean,
                                    isOnlyEntitled: Boolean,
                                    microBreakLength: Option[Duration],
                                    microRoundLength: Option[Duration],
                                    name: LangDict,
                                    preferencesLimit: Option[Int],
                                    registrationId: RegistrationId,
                                    tokens: Set[Tokens])

  /**
   * A number of tokens of one token type, with a description for display.
   */
  case class Tokens(count: Int,
                    description: LangDict,
                    tokenTypeId: TokenTypeId)

  /**
   * Full registration with courses, groups and token prices. Its rounds are an ordered Seq because
   * each round lookup below returns the first match in that order.
   */
  case class TokenRegistration(courses: Set[SimpleCourse],
                               coursesGroups: Set[CoursesGroup],
                               description: LangDict,
                               id: RegistrationId,
                               isLinkMandatory: Boolean,
                               message: LangDict,
                               rounds: Seq[TokenRegistrationRound],
                               shortDescription: LangDict,
                               status: RegistrationStatus,
                               tokenPrices: Set[TokenPrice],
                               registrationType: RegistrationType) {
    /**
     * First round in Seq order whose window contains now, with both ends inclusive. For example, a
     * round from 10:00 to 12:00 counts as current at exactly 12:00. DateTime.now is read once for
     * each bound, so the two comparisons may use slightly different instants.
     */
    def currentRound: Option[TokenRegistrationRound] = this.rounds.find(
      round => round.dateFrom <= DateTime.now && round.dateTo >= DateTime.now
    )
    /**
     * First round in Seq order that starts strictly after now. It is the soonest upcoming round
     * only when rounds are sorted by dateFrom.
     */
    def nextRound: Option[TokenRegistrationRound] = this.rounds.find(_.dateFrom > DateTime.now)
    /**
     * This takes the last round in `rounds` order that has already ended. It gives the most recent
     * ended round only when `rounds` is sorted by dateFrom.
     */
    def previousRound: Option[TokenRegistrationRound] = this.rounds.reverse.find(_.dateTo < DateTime.now)

    /**
     * Sorts the registration into one lifecycle state, with the boundary times that frame it. The
     * last constructor argument is 0 in every branch.
     */
    def currentState: TokenRegistrationState = {
      // Each lookup reads the clock separately. A round boundary that passes between the calls can
      // therefore yield a combination that no single instant would give.
      val dates = (this.currentRound, this.nextRound, this.previousRound)

      dates match {
        // At any single instant, each round is either current, not yet started or already ended.
        // So this case is reached when rounds is empty.
        case (None, None, None) =>
          TokenRegistrationState(this.id, RegistrationState.UndefinedRegistration, None, None, 0)
        // A running round takes priority over any future or past rounds. The state uses that
        // round's own start and end.
        case (Some(round), _, _) =>
          TokenRegistrationState(this.id, RegistrationState.MicroRound, Some(round.dateFrom), Some(round.dateTo), 0)
        // Between two rounds, the registration is suspended from the previous round's end to the
        // next round's start. Example: rounds 09:00–10:00 and 12:00–13:00, now 11:00 → Suspended,
        // 10:00 to 12:00.
        case (None, Some(nextRound), Some(prevRound)) =>
          TokenRegistrationState(
            this.id,
            RegistrationState.SuspendedRegistration,
            Some(prevRound.dateTo),
            Some(nextRound.dateFrom),
            0
          )
        // No round has started yet, so only the upcoming start time is known.
        case (None, Some(nextRound), None) =>
          TokenRegistrationState(this.id, RegistrationState.PendingRegistration, None, Some(nextRound.dateFrom), 0)
        // Every round has ended. The state carries the last ended round's dateTo, as chosen by
        // previousRound.
        case (None, None, Some(prevRound)) =>
          TokenRegistrationState(this.id, RegistrationState.FinishedRegistration, Some(prevRound.dateTo), None, 0)
      }
    }
  }

  /**
   * Course as listed inside a registration. It has fewer fields than Course: no bibliography,
   * credits, language, notes or report type.
   */
  case class SimpleCourse(courseId: CourseId,
                          courseUnits: Set[CourseUnit],
                          coursesGroups: Set[CoursesGroupId],
                          facultyId: FacultyId,
                          fromDate: Option[DateTime],
                          lowerLimit: Option[Int],
                          name: LangDict,
                          status: CourseInRegistrationStatus,
                          term: Term,
                          test: Option[Test])

  /**
   * A course unit of one class type. tokens is optional, so a unit may carry no token allotment.
   */
  case class CourseUnit(classGroups: Set[ClassGroup],
                        classType: ClassType,
                        hourCount: Option[Int],
                        id: CourseUnitId,
                        tokens: Option[Tokens])

  /**
   * A class group within a course unit. capacity is optional, and None is not given any meaning
   * here.
   */
  case class ClassGroup(capacity: Option[Int],
                        dedications: Set[ClassGroupDedication],
                        description: LangDict,
                        lecturers: Set[User],
                        number: ClassGroupNo,
                        weeklyMeetings: Set[ClassGroupWeeklyMeeting])

  /**
   * Restricts a class group to certain students. Each criterion is optional and independent of the
   * others.
   */
  case class ClassGroupDedication(faculty: Option[Faculty],
                                  programme: Option[SimpleProgramme],
                                  sex: Option[UserSex],
                                  stage: Option[Stage])

  case class Faculty(description: LangDict,
                     id: FacultyId)

  case class SimpleProgramme(description: LangDict, id: ProgrammeId)

  case class Stage(description: LangDict,
                   id: StageId)

  /**
   * Lecturer's personal name, with academic titles before and after it kept as optional strings.
   */
  case class User(firstName: String,
                  id: UserId,
                  lastName: String,
                  titleAfter: Option[String],
                  titleBefore: Option[String])

  /**
   * One regular meeting of a class group. Frequency, room and time slot may each be missing.
   */
  case class ClassGroupWeeklyMeeting(frequency: Option[ClassGroupWeeklyMeetingFrequency],
                                     room: Option[Room],
                                     weeklyMeetingOption: Option[WeeklyMeetingOption])

  case class Room(building: Building,
                  id: RoomId,
                  number: String)

  /**
   * Building with an optional address and optional coordinates. Latitude and longitude are
   * separate Options, so either can be present without the other.
   */
  case class Building(address: Option[Address],
                      id: BuildingId,
                      latitude: Option[Double],
                      longitude: Option[Double],
                      name: LangDict)

  case class Address(city: Option[String],
                     houseNumber: Option[String],
                     placeNumber: Option[String],
                     street: Option[String])

  /**
   * Meeting time slot, with hours and minutes stored as separate Ints. No range or ordering checks
   * are made here.
   */
  case class WeeklyMeetingOption(day: WeeklyMeetingOptionDay,
                                 hourBegin: Int,
                                 hourEnd: Int,
                                 minuteBegin: Int,
                                 minuteEnd: Int)

  case class ClassType(description: LangDict,
                       id: ClassTypeId)

  case class Term(description: LangDict,
                  id: TermId)

  case class Test(id: TestId,
                  name: LangDict)

  case class CoursesGroup(description: LangDict, id: CoursesGroupId)

  /**
   * Price of one token type in a registration. price is optional, and isActive is kept apart from
   * whether a price exists.
   */
  case class TokenPrice(description: LangDict,
                        isActive: Boolean,
                        price: Option[Double],
                        tokenTypeId: TokenTypeId)

  /**
   * Detailed course view tied to a registration by registrationId, adding descriptive and credit
   * data to the SimpleCourse fields.
   */
  case class Course(bibliography: LangDict,
                    courseId: CourseId,
                    courseUnits: Set[CourseUnit],
                    coursesGroups: Set[CoursesGroupId],
                    credits: CourseCredits,
                    description: LangDict,
                    facultyId: FacultyId,
                    fromDate: Option[DateTime],
                    language: Option[Language],
                    lowerLimit: Option[Int],
                    name: LangDict,
                    notes: LangDict,
                    registrationId: RegistrationId,
                    reportType: ReportType,
                    shortDescription: LangDict,
                    status: CourseInRegistrationStatus,
                    term: Term,
                    test: Option[Test])

  /**
   * A default credit value plus per-programme overrides. Whether an override replaces the default
   * is not decided here.
   */
  case class CourseCredits(default: Option[Double],
                           programmes: Map[ProgrammeId, Double])

  case class Language(id: LanguageId,
                      name: LangDict)

  case class ReportType(description: LangDict,
                        id: ReportTypeId)

  /**
   * A student's balance for one token type as separate limit, purchased and spent counts. No
   * relation between them is enforced.
   */
  case class StudentTokens(description: LangDict,
                           isActive: Boolean,
                           isCancelled: Boolean,
                           limit: Int,
                           purchased: Int,
                           spent: Int,
                           tokenTypeId: TokenTypeId)

  /**
   * A student's enrolment in one programme, with the stages reached and their statuses.
   */
  case class ProgrammeStudent(id: ProgrammeStudentId,
                              programme: Programme,
                              stages: Set[StageStudent],
                              status: ProgrammeStudentStatus)

  case class Programme(description: LangDict,
                       faculties: Set[Faculty],
                       id: ProgrammeId)

  case class StageStudent(stage: Stage,
                          status: StageStudentStatus)

  /** Registration stats */

  case class TokenRegistrationStats(courseUnits: Map[CourseUnitId, CourseUnitRegistrationStats])

  /**
   * Registration statistics for one course unit, keyed by class group number.
   */
  case class CourseUnitRegistrationStats(classGroups: Map[ClassGroupNo, ClassGroupRegistrationStats])

  /** Student tokens */

  case class StudentTokenRegistration(registered: Set[StudentTokenCourseEditionRegistered],
                                      wantRegister: Set[StudentTokenCourseEditionWantRegister],
                                      wantExchange: Seq[StudentTokenRegistrationExchange])

  /**
   * A course the student is registered in. It can hold a Set of course links, while a wanted
   * registration holds at most one.
   */
  case class StudentTokenCourseEditionRegistered(courseId: CourseId,
                                                 termId: TermId,
                                                 courseLinks: Set[CourseLink],
                                                 courseUnits: Set[StudentTokenCourseUnitRegistered])

  /**
   * Registration in one class group of a course unit, with the tokens spent on it.
   * isWantUnregister marks a pending request to leave. Purchased tokens and the registering user
   * are optional.
   */
  case class StudentTokenCourseUnitRegistered(courseUnitId: CourseUnitId,
                                              classGroupNo: ClassGroupNo,
                                              isWantUnregister: Boolean,
                                              tokenTypeId: TokenTypeId,
                                              spentTokens: Int,
                                              purchasedTokens: Option[StudentPurchasedTokens],
                                              registrationUserId: Option[UserId])

  /**
   * Tokens bought for a registration. price may be absent while isPaid is still recorded.
   */
  case class StudentPurchasedTokens(count: Int,
                                    price: Option[Double],
                                    isPaid: Boolean)

  /**
   * A course the student asks to join, with at most one course link.
   */
  case class StudentTokenCourseEditionWantRegister(courseId: CourseId,
                                                   termId: TermId,
                                                   courseLink: Option[CourseLink],
                                                   courseUnits: Set[StudentTokenCourseUnitWantRegister])

  /**
   * The class groups asked for in one course unit. A Seq keeps the order in which they are given.
   */
  case class StudentTokenCourseUnitWantRegister(courseUnitId: CourseUnitId,
                                                classGroupNos: Seq[ClassGroupNo])

  /**
   * Flat record of one token-paid registration. Its identifiers are all optional, while courseName
   * and the token figures are always present.
   */
  case class StudentTokenRegistered(courseId: Option[CourseId],
                                    termId: Option[TermId],
                                    courseUnitId: Option[CourseUnitId],
                                    classGroupNo: Option[ClassGroupNo],
                                    courseName: LangDict,
                                    tokenTypeId: TokenTypeId,
                                    spentTokens: Int,
                                    purchasedTokens: Option[StudentPurchasedTokens],
                                    registrationId: Option[RegistrationId],
                                    registrationUserId: Option[UserId])
}
