/*
 * Builds the API's view of exams for a faculty-filtered set of examination sessions. It joins
 * database rows into ExamData, reads live registration state and statistics from DataStorage, and
 * works out the time windows of exam slots. Every public method returns a Future. Several methods
 * call each other: the student exam lists call getExamData, which calls getExaminationSessionData,
 * and both the exam lists and the slot builders use the same arithmetic that splits a group's time
 * range into slots. Database and storage lookups that fail surface as failed Futures, not as empty
 * results.
 */
package pl.edu.velvaro.rejestracje.api.service.exams

import scala.concurrent.{ExecutionContext, Future}

import com.github.nscala_time.time.Imports._
import org.joda.time.PeriodType

import pl.edu.velvaro.rejestracje.api.service.exams.ExamsServiceData._
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData
import pl.edu.velvaro.rejestracje.core.Common.LangDict
import pl.edu.velvaro.rejestracje.core.database.RowTypes
import pl.edu.velvaro.rejestracje.core.database.RowTypes.{Building, Room, User}
import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes._
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage.{ExamRegistrations, ExamSlotRegistrationStats}
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.ExamRegistrationCapabilities
import pl.edu.velvaro.rejestracje.core.utils.Utils.{MapWithTransformValues, getUnmetAdmissionConditions, orderSlots}

/**
 * facultyIdFilter must hold both the "include-faculties" and "exclude-faculties" keys, because
 * they are read with Map.apply, which throws on a missing key. Within each entry, None means no
 * restriction from that side.
 */
class ExamsServiceUtils(
    database: Database,
    dataStorage: DataStorage,
    facultyIdFilter: Map[String, Option[Set[FacultyId]]]
)(implicit executionContext: ExecutionContext) {

    def getExaminationSessionData(
        examinationSessionId: ExaminationSessionId
    ): Future[ExaminationSessionData] = {
        // Future.filter fails the result with NoSuchElementException when the predicate is false,
        // so a session from a filtered-out faculty looks the same as a missing session. The
        // predicate allows a faculty when the include set is None or contains it, and the exclude
        // set is None or does not contain it.
        database.loadExaminationSession(examinationSessionId).filter { session =>
            facultyIdFilter("include-faculties").forall(_.contains(session.facultyId)) &&
                !facultyIdFilter("exclude-faculties").exists(_.contains(session.facultyId))
        } flatMap { examinationSession =>
            // The faculty is loaded only after the session has passed the filter. English text is
            // taken for the faculty name only; session texts are Polish only.
            database.loadFaculty(examinationSession.facultyId) map { faculty =>
                ExaminationSessionData(
                    description = LangDict(
                        pl = examinationSession.descriptionPL
                    ),
                    faculty = FacultyData(
                        id = faculty.id,
                        name = LangDict(
                            pl = faculty.descriptionPL,
                            en = faculty.descriptionEN
                        )
                    ),
                    id = examinationSession.id,
                    name = LangDict(
                        pl = examinationSession.name
                    ),
                    status = examinationSession.status,
                    registrationModel = examinationSession.registrationModel,
                    sessionExamType = examinationSession.sessionExamType
                )
            }
        }
    }

    def getExamData(examId: ExamId): Future[ExamData] = {
        // The loads run one after another, because each generator flatMaps the previous one. The
        // first load that fails fails the whole result.
        for {
            attendeesCountInSlots <- database.loadAttendeesCount(examId)
            course <- database.loadCourse(examId)
            examConditions <- database.loadExamConditions(examId)
            examData <- database.loadExam(examId)
            examGroupData <- database.loadExamGroups(examId)
            examinersForGroups <- database.loadExaminers(examId)
            groupWithRoomAndBuilding <- database.loadExamGroupsWithRoomAndBuilding(examId)
            term <- database.loadExamTerm(examId)
            // Calling .get on examinationSessionId throws when the exam has no session, and that
            // fails the Future. Because this call goes through the faculty filter, an exam in an
            // excluded faculty also fails here.
            examinationSessionData <- getExaminationSessionData(examData.examinationSessionId.get)
        } yield makeExamData(
            attendeesCountInSlots, course, examConditions,
            examData, examGroupData, examinersForGroups,
            groupWithRoomAndBuilding, term, examinationSessionData
        )
    }

    def getExamRegistrationCapabilities(
        examId: ExamId, epoch: Int
    ): Future[ExamRegistrationCapabilities] = {
        for (examRegistrationState <- dataStorage.loadExamRegistrationState(examId)) yield {
            // An epoch newer than the stored one is rejected, while equal or older epochs are
            // accepted. Throwing inside the yield turns the error into a failed Future rather than
            // an exception at the call site.
            if (epoch > examRegistrationState.epoch) {
                throw new IllegalArgumentException("Bad epoch")
            }
            examRegistrationState.state match {
                // Capabilities are read only in MicroRound, and .get assumes storage always sets
                // them in that state. Any other state fails with IllegalStateException.
                case RegistrationState.MicroRound => examRegistrationState.capabilities.get
                case _ =>
                    throw new IllegalStateException(
                        "Capabilities are only defined during Micro Round"
                    )
            }
        }
    }

    def getExamRegistrationStats(
        examId: ExamId
    ): Future[ExamRegistrationStats] = {
        for {
            examRegistrationStats <- dataStorage.loadExamRegistrationStats(examId)
            // The type ascription on this generator asks for a pattern match on the stored
            // registrations.
            registrationsData: ExamRegistrations <- dataStorage.loadExamRegistrations(examId)
        } yield ExamRegistrationStats(
            examRegistrationStats.map {
                case (examGroupNo, groupStats) =>
                    ExamGroupRegistrationStats(
                        examGroupNo,
                        groupStats.map {
                            case (examSlotNo, slotStats) =>
                                ExamSlotRegistrationStats(
                                    examSlotNo,
                                    slotStats.wantRegisterCount,
                                    slotStats.wantExchangeInCount,
                                    slotStats.wantExchangeOutCount,
                                    slotStats.wantUnregisterCount,
                                    registrationsData.registered.filter { _._2 == ((examGroupNo, examSlotNo)) }.size
                                )
                        }.toSeq
                    )
            }.toSeq
        )
    }

    // Splits the group's time range evenly into slots; slot numbers start at 1.
    def slotDates(examGroup: ExamGroup, examSlotNo: ExamSlotNo): (DateTime, DateTime) = {
        // The range length in milliseconds is divided by slotsCount with integer division, so any
        // remainder is dropped and the last slot can end slightly before dateEnd. A slotsCount of
        // zero throws ArithmeticException. For example, 09:00–11:00 with 4 slots gives 1,800,000
        // ms per slot, so slot 2 runs from 09:30 to 10:00.
        val slotLength = (examGroup.dateStart to examGroup.dateEnd).millis / examGroup.slotsCount
        val toStart = slotLength * (examSlotNo.value - 1)
        val toEnd = slotLength * examSlotNo.value
        // Both ends are offset from dateStart rather than chained from the previous slot, so
        // consecutive slots share exact boundaries.
        val start = examGroup.dateStart + new Period(toStart, PeriodType.millis)
        val end = examGroup.dateStart + new Period(toEnd, PeriodType.millis)
        (start, end)
    }

    /**
     * Turns one exam and the student's optional enrollment into the student view. With no
     * enrollment, studentTerm is None. The enrollment's slot number decides the reported times
     * through slotDates.
     */
    protected def makeStudentExamsData(
        examData: ExamData,
        unmetConditionReportIds: Set[ReportId],
        registrationData: Option[((ExamEnrollment, ExamGroup), Option[(Examiner, User)])]
    ): StudentExamsData = {
        val studentTerm = registrationData map { case ((enrollment, group), examiner) =>
            val (slotStart, slotEnd) = slotDates(group, enrollment.examSlotNo)
            examiner match {
                // The examiner is exposed only as a user projection; the Examiner row itself is
                // ignored.
                case Some((_, user)) =>
                    Enrolment(
                        examSlotNo = enrollment.examSlotNo,
                        start = slotStart,
                        end = slotEnd,
                        examiner = Some(makeUser(user))
                    )
                case None =>
                    Enrolment(
                        examSlotNo = enrollment.examSlotNo,
                        start = slotStart,
                        end = slotEnd,
                        examiner = None
                    )
            }
        }

        StudentExamsData(
            exam = examData,
            unmetConditions = unmetConditionReportIds,
            studentTerm = studentTerm
        )
    }

    /**
     * Receives every row grouped under one exam id, each paired with the unmet report ids for that
     * row.
     */
    protected def makeLegacyStudentExamsData(
        arg: Set[(
            (Exam, Option[((ExamEnrollment, ExamGroup), Option[(Examiner, User)])]),
            Set[ReportId]
            )]
    ): LegacyStudentExamsData = {
        // Unmet conditions are unioned across all rows of the exam.
        val unmetConditionReportIds = arg.flatMap(_._2)
        // The enrollment is taken from an arbitrary row, the head of a Set. head would throw on an
        // empty set, but groupBy never creates empty groups.
        val someRow = arg.map(_._1).head
        val registrationData = someRow._2

        val studentTerm = registrationData map { case ((enrollment, group), examiner) =>
            val (slotStart, slotEnd) = slotDates(group, enrollment.examSlotNo)
            examiner match {
                case Some((_, user)) =>
                    Enrolment(
                        examSlotNo = enrollment.examSlotNo,
                        start = slotStart,
                        end = slotEnd,
                        examiner = Some(makeUser(user))
                    )
                case None =>
                    Enrolment(
                        examSlotNo = enrollment.examSlotNo,
                        start = slotStart,
                        end = slotEnd,
                        examiner = None
                    )
            }
        }

        LegacyStudentExamsData(
            unmetConditions = unmetConditionReportIds,
            studentTerm = studentTerm
        )
    }

    def getLegacyStudentExamsWithUnmetAdmissionConditions(
        userId: UserId
    ): Future[LegacyStudentExams] = {
        val result = database.loadExamsForStudent(userId) map { exams =>
            // Future.traverse starts a grades query for each exam row without waiting for the
            // others, and fails if any one of them fails.
            Future.traverse(exams) { row =>
                val unmetReportIds = database.loadStudentGradesForExam(userId, row._1.id) map { grades =>
                    getUnmetAdmissionConditions(grades)
                }
                unmetReportIds.map(row -> _)
            } map { exams =>
                // The result is a map from session id to exam id to legacy data. A row with no
                // session id throws on .get and fails the result.
                exams.groupBy(_._1._1.examinationSessionId.get) transformValues {
                    _.groupBy(_._1._1.id) transformValues makeLegacyStudentExamsData
                }
            }
        }

        // Wraps the nested map into LegacyStudentExams once the inner Future completes.
        result.flatMap(_.map(LegacyStudentExams))
    }

    def getStudentExamsWithUnmetAdmissionConditions(
        userId: UserId
    ): Future[Seq[StudentExamsData]] = {
        val result = database.loadExamsForStudent(userId) map { exams =>
            Future.traverse(exams) { row =>
                // For each exam row, the grades and then the full getExamData are loaded. That is
                // about nine extra queries per exam, and they also apply the faculty filter. An
                // exam from an excluded faculty therefore fails the whole list.
                val unmetReportIds = database.loadStudentGradesForExam(userId, row._1.id) flatMap { grades =>
                    getExamData(row._1.id) map { examData =>
                        Tuple2(examData, getUnmetAdmissionConditions(grades))
                    }
                }
                unmetReportIds.map(row -> _)
            } map { exams =>
                exams.map { row =>
                    // row._2 is the (ExamData, unmet report ids) pair built above, and row._1 is
                    // the original database row holding the optional enrollment.
                    val unmetConditionReportIds = row._2._2
                    val someRow = row._1
                    val registrationData = someRow._2
                    makeStudentExamsData(row._2._1, unmetConditionReportIds, registrationData)
                }
            }
        }

        // Flattens the nested Future and turns the traversed collection into a Seq, keeping the
        // order returned by the database.
        result flatMap { s =>
            s.map(_.toSeq)
        }
    }

    def getStudentExamRegistration(
        userId: UserId, examId: ExamId
    ): Future[StudentExamRegistration] = {
        // Only a missing registration, signalled by NoSuchElementException, becomes an empty
        // registration. Other storage failures still fail the Future.
        dataStorage.loadStudentExamRegistration(userId, examId) recover {
            case _: NoSuchElementException => ExamRegistrationsStorage.StudentExamRegistration.empty
        } map { studentExamRegistration =>
            ExamsServiceData.StudentExamRegistration(
                registered = studentExamRegistration.registered.map { case (examGroupNo, examSlotNo) =>
                    StudentExamRegistered(
                        examGroupNo = examGroupNo,
                        examSlotNo = examSlotNo,
                        isWantUnregister = studentExamRegistration.isWantUnregister
                    )
                },
                wantRegister = studentExamRegistration.wantRegister.map(ExamGroupNoAndExamSlotNo.tupled),
                wantExchange = studentExamRegistration.wantExchange.map(ExamGroupNoAndExamSlotNo.tupled)
            )
        }
    }

    /**
     * Academic titles are not carried over and are always None.
     */
    protected def makeUser(user: User): TokensServiceData.User = {
        TokensServiceData.User(
            firstName = user.firstName,
            id = user.id,
            lastName = user.lastName,
            titleAfter = None,
            titleBefore = None
        )
    }

    /**
     * Pure assembly of ExamData from rows that were already loaded; it does no I/O. Groups missing
     * from attendeesCountInSlots or examinersForGroups default to zero and empty.
     */
    def makeExamData(
        attendeesCountInSlots: Map[ExamGroupNo, Map[ExamSlotNo, Int]],
        course: RowTypes.Course,
        examConditions: Set[ExamCondition],
        examData: Exam,
        examGroups: Map[ExamGroupNo, ExamGroup],
        examinersForGroups: Map[ExamGroupNo, Seq[User]],
        groupWithRoomAndBuilding: Map[ExamGroupNo, (Room, Building)],
        term: RowTypes.Term,
        examinationSessionData: ExamsServiceData.ExaminationSessionData
    ): ExamData = {
        val _examGroups = examGroups.map { case (examGroupNo, examGroup) =>
            val examiners = examData.hasVisibleExaminers match {
                // Examiners are exposed only when the exam marks them visible. Converting to a Set
                // drops duplicate users.
                case true => examinersForGroups.getOrElse(examGroupNo, Seq.empty).map(u => makeUser(u)).toSet
                case false => Set.empty[TokensServiceData.User]
            }

            // Every group must have a room and building entry; Map.apply throws
            // NoSuchElementException otherwise.
            val (room, building) = groupWithRoomAndBuilding(examGroupNo)

            ExamGroupData(
                capacity = examGroup.capacity,
                examEnd = examGroup.dateEnd,
                examId = examGroup.examId,
                examStart = examGroup.dateStart,
                examiners = examiners,
                number = examGroup.number,
                registerUntil = examGroup.registerUntil,
                registrationStart = examGroup.registrationStart,
                room = RoomData(
                    building = BuildingData(
                        id = building.id,
                        name = LangDict(
                            pl = building.namePL
                        )
                    ),
                    id = room.id,
                    number = room.number
                ),
                slots = orderSlots(examGroup.slotsCount, examGroup.capacity).map { case (examSlotNo, examSlotCapacity) =>
                    // Duration division truncates to whole milliseconds, matching slotDates. For
                    // example, 10:00–12:00 with 3 slots gives 40-minute slots, so slot 3 starts at
                    // 11:20.
                    val slotDuration = new Duration(examGroup.dateStart, examGroup.dateEnd) / examGroup.slotsCount
                    // A slot with no recorded attendees reports 0.
                    val attendees = attendeesCountInSlots
                        .getOrElse(examGroupNo, Map.empty[ExamSlotNo, Int])
                        .getOrElse(examSlotNo, 0)

                    ExamSlotData(
                        attendeesCount = attendees,
                        capacity = examSlotCapacity,
                        number = examSlotNo,
                        start = examGroup.dateStart + slotDuration * (examSlotNo.value - 1),
                        end = examGroup.dateStart + slotDuration * examSlotNo.value
                    )
                }.toSeq,
                unregisterUntil = examGroup.unregisterUntil
            )
        }

        ExamData(
            admissionConditions = makeAdmissionConditionData(examConditions),
            course = CourseData(
                id = course.id,
                name = LangDict(
                    pl = course.namePL
                )
            ),
            description = LangDict(
                pl = examData.descriptionPL
            ),
            examinationSessionId = examData.examinationSessionId,
            examinersVisible = examData.hasVisibleExaminers,
            examrepSession = makeExamrepSessionData(examData.reportId, examData.reportSessionNo),
            exchangeUntil = examData.exchangeUntil,
            firstRoundCalibration = examData.firstRoundCalibration,
            groups = _examGroups.toSeq,
            hasPriorities = examData.hasPriorities,
            id = examData.id,
            microBreakLength = examData.microBreakLength,
            microRoundLength = examData.microRoundLength,
            name = LangDict(
                pl = examData.namePL
            ),
            preferencesLimit = examData.preferencesLimit,
            registerUntil = examData.registerUntil,
            registrationEnd = examData.registrationEnd,
            registrationStart = examData.registrationStart,
            term = TermData(
                id = term.id,
                name = LangDict(
                    pl = term.descriptionPL
                ),
                order = term.order
            ),
            unregisterUntil = examData.unregisterUntil,
            examinationSession = examinationSessionData
        )
    }

    /**
     * Maps each condition into the API type. Because the result is a Set, conditions that map to
     * equal values collapse into one.
     */
    def makeAdmissionConditionData(
            examConditions: Set[ExamCondition]
    ): Set[ExamConditionData] = {
        examConditions map { examCondition =>
            ExamConditionData(
                examId = examCondition.examId,
                examReportId = examCondition.examReportId,
                gradeOrder = examCondition.gradeOrder
            )
        }
    }

    def makeExamrepSessionData(
        reportId: Option[ReportId], reportSessionNo: Option[ReportSessionNo]
    ): Option[ExamrepSessionData] = {
        (reportId, reportSessionNo) match {
            // A report session is exposed only when both the report id and the session number are
            // present. If either is missing, the result is None.
            case (Some(id), Some(no)) =>
                Some(ExamrepSessionData(examrepId = id, number = no))
            case _ => None
        }
    }
}
