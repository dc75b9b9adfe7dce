package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage._

trait ExamRegistrationsStorage {
    /**
      * zwraca id studentów, którzy wzięli udział w zapisach oraz zostali dopuszczeni do zapisów
      * @param examId id egzaminu
      */
    def loadEffectiveStudentsForExamRegistration(examId: ExamId): Future[Set[UserId]]

    def retainExamRegistrationStudents(examId: ExamId, userIds: Set[UserId]): Future[Ack]

    def loadStudentExamRegistration(userId: UserId, examId: ExamId): Future[StudentExamRegistration]

    /**
      * ustawia stan zapisów danego studenta na dany egzamin
      * @param userId id studenta
      * @param examId id egzaminu
      * @param studentExamRegistration aktualny stan zapisów studenta na dany egzamin
      */
    def setStudentExamRegistration(userId: UserId, examId: ExamId, studentExamRegistration: StudentExamRegistration): Future[Ack]

    def loadStudentExamRegistrations(userId: UserId, examIds: Set[ExamId]): Future[Map[ExamId, StudentExamRegistration]]

    def loadExamRegistrations(examId: ExamId): Future[ExamRegistrations]

    def clearExamRegistrations(examId: ExamId): Future[Ack]

    def clearExamRegistrationStats(examId: ExamId): Future[Ack]

    def collectExamRegistrationStats(examId: ExamId): Future[Ack]

    /**
     * The result is nested as group number, then slot number, then that slot's counters.
     */
    def loadExamRegistrationStats(examId: ExamId): Future[Map[ExamGroupNo, Map[ExamSlotNo, ExamSlotRegistrationStats]]]

    /** zwraca informację o powodzeniu operacji */
    def addRegistrationStats(
         examId: ExamId, examGroupNo: ExamGroupNo, slotNo: ExamSlotNo, doAdd: Boolean, isWantUnregister: Boolean
     ): Future[Ack]

    /**
     * One call names both group and slot pairs of an exchange, In and Out, so both are counted in
     * the same operation.
     */
    def addExchangeStats(examId: ExamId,
                         examGroupNoIn: ExamGroupNo, slotNoIn: ExamSlotNo,
                         examGroupNoOut: ExamGroupNo, slotNoOut: ExamSlotNo, doAdd: Boolean): Future[Ack]
}

object ExamRegistrationsStorage {

    /**
      * stan studenta zapisującego się na dany egzamin
      * @param version numer wersji stanu
      * @param registered grupa i termin egzaminu, na które zapisany jest student
      * @param wantRegister grupy i terminy egzaminu, na które zapisać chce się student
      * @param wantExchange grupy i terminy egzaminu, na które student chce się wymienić
      * @param isWantUnregister informacja czy student chce się całkowicie wypisać
      */
    case class StudentExamRegistration(version: Int,
                                       registered: Option[(ExamGroupNo, ExamSlotNo)],
                                       wantRegister: Seq[(ExamGroupNo, ExamSlotNo)],
                                       wantExchange: Seq[(ExamGroupNo, ExamSlotNo)],
                                       isWantUnregister: Boolean)

    object StudentExamRegistration {
        /**
         * Starting state for a student: version 0, no group and slot held, no registration or
         * exchange requests, and no wish to unregister.
         */
        def empty = StudentExamRegistration(
            version = 0,
            registered = None,
            wantRegister = Seq.empty,
            wantExchange = Seq.empty,
            isWantUnregister = false
        )
    }

    /**
     * Whole-exam view of the per-student fields, keyed by student id. It carries no version, and
     * wantUnregister stands in for the isWantUnregister flag as a set of students.
     */
    case class ExamRegistrations(registered: Map[UserId, (ExamGroupNo, ExamSlotNo)],
                                 wantRegister: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
                                 wantExchange: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
                                 wantUnregister: Set[UserId])

    /**
     * Counters for a single slot. Here examSlotNo repeats the inner map key used in
     * loadExamRegistrationStats.
     */
    case class ExamSlotRegistrationStats(examSlotNo: ExamSlotNo,
                                         wantRegisterCount: Int,
                                         wantExchangeInCount: Int,
                                         wantExchangeOutCount: Int,
                                         wantUnregisterCount: Int,
                                         registered: Int)
}
