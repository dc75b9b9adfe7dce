/*
 * Defines the immutable data shapes that the exams service passes around: examination sessions,
 * exams with their groups, rooms and time slots, registration statistics, and per-student views of
 * exams and registrations. ExamData nests ExamGroupData, which nests RoomData and ExamSlotData.
 * Student views index exams first by examination session id and then by exam id. There are no
 * methods or shared state, and because every type is a case class, equality and copy are
 * structural.
 */
package pl.edu.velvaro.rejestracje.api.service.exams

import com.github.nscala_time.time.Imports._
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData
import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage.ExamSlotRegistrationStats

object ExamsServiceData {

  case class BuildingData(id: BuildingId,
                          name: LangDict)

  case class CourseData(id: CourseId,
                        name: LangDict)

  case class ExaminationSessionData(description: LangDict,
                                    faculty: FacultyData,
                                    id: ExaminationSessionId,
                                    name: LangDict,
                                    status: ExaminationSessionStatus,
                                    registrationModel: RegistrationModel,
                                    sessionExamType: ExamType)

  case class FacultyData(id: FacultyId,
                         name: LangDict)

  /**
   * One admission condition for an exam, pairing another exam id with a report id and an optional
   * grade order; its ReportId type is the same one used by unmetConditions below.
   */
  case class ExamConditionData(examId: ExamId,
                               examReportId: ReportId,
                               gradeOrder: Option[GradeOrder])

  /**
   * Holds the session both as an optional id and as a full ExaminationSessionData value.
   * Registration, exchange and unregistration deadlines are independent Options here, and groups
   * carry their own registration fields as well.
   */
  case class ExamData(admissionConditions: Set[ExamConditionData],
                      course: CourseData,
                      description: LangDict,
                      examinationSessionId: Option[ExaminationSessionId],
                      examinersVisible: Boolean,
                      examrepSession: Option[ExamrepSessionData],
                      exchangeUntil: Option[DateTime],
                      firstRoundCalibration: Option[Long],
                      groups: Seq[ExamGroupData],
                      hasPriorities: Boolean,
                      id: ExamId,
                      microBreakLength: Option[Duration],
                      microRoundLength: Option[Duration],
                      name: LangDict,
                      preferencesLimit: Option[Int],
                      registerUntil: Option[DateTime],
                      registrationEnd: Option[DateTime],
                      registrationStart: Option[DateTime],
                      term: TermData,
                      unregisterUntil: Option[DateTime],
                      examinationSession: ExaminationSessionData
                     )

  /**
   * Repeats the owning exam's id in examId, so a group can be handled without its parent ExamData.
   */
  case class ExamGroupData(capacity: Int,
                           examEnd: DateTime,
                           examId: ExamId,
                           examStart: DateTime,
                           examiners: Set[TokensServiceData.User],
                           number: ExamGroupNo,
                           registerUntil: Option[DateTime],
                           registrationStart: Option[DateTime],
                           room: RoomData,
                           slots: Seq[ExamSlotData],
                           unregisterUntil: Option[DateTime])

  case class ExamrepSessionData(examrepId: ReportId,
                                number: ReportSessionNo)

  /**
   * Carries a per-slot attendee count and capacity beside the group-level capacity field.
   */
  case class ExamSlotData(attendeesCount: Int,
                          capacity: Int,
                          number: ExamSlotNo,
                          start: DateTime,
                          end: DateTime)

  case class RoomData(building: BuildingData,
                      id: RoomId,
                      number: String)

  case class TermData(id: TermId,
                      name: LangDict,
                      order: Long)

  /**
   * Mirrors the group and slot nesting of ExamGroupData, reusing the slot statistics type from the
   * registrations storage.
   */
  case class ExamGroupRegistrationStats(examGroupNo: ExamGroupNo,
                                        examSlots: Seq[ExamSlotRegistrationStats])

  case class ExamRegistrationStats(examGroups: Seq[ExamGroupRegistrationStats])

  /**
   * For example, exams(sessionId)(examId) returns StudentExamsData; apply throws on an absent key
   * at either level, while get returns None.
   */
  case class StudentExams(exams: Map[ExaminationSessionId, Map[ExamId, StudentExamsData]])

  case class StudentExamsData(exam: ExamData,
                              unmetConditions: Set[ReportId],
                              studentTerm: Option[Enrolment])

  /**
   * The slot a student holds, with its times and optional examiner; studentTerm is None where the
   * student has no such slot.
   */
  case class Enrolment(examSlotNo: ExamSlotNo,
                       start: DateTime,
                       end: DateTime,
                       examiner: Option[TokensServiceData.User])

  /**
   * Same two-level keying as StudentExams, with the per-exam value lacking the ExamData itself.
   */
  case class LegacyStudentExams(exams: Map[ExaminationSessionId, Map[ExamId, LegacyStudentExamsData]])

  case class LegacyStudentExamsData(unmetConditions: Set[ReportId],
                                    studentTerm: Option[Enrolment])

  /**
   * Addresses a slot by group number plus slot number, the form used by the wish lists below.
   */
  case class ExamGroupNoAndExamSlotNo(examGroupNo: ExamGroupNo,
                                      examSlotNo: ExamSlotNo)

  /**
   * registered is None when the student holds no slot; wantRegister and wantExchange list target
   * group and slot pairs.
   */
  case class StudentExamRegistration(registered: Option[StudentExamRegistered],
                                     wantRegister: Seq[ExamGroupNoAndExamSlotNo],
                                     wantExchange: Seq[ExamGroupNoAndExamSlotNo])

  /**
   * isWantUnregister flags a wish to leave the held slot, stored beside that slot's group and slot
   * numbers.
   */
  case class StudentExamRegistered(examGroupNo: ExamGroupNo,
                                   examSlotNo: ExamSlotNo,
                                   isWantUnregister: Boolean)

}
