/*
 * Describes the saved state of a registration and declares an asynchronous store for reading and
 * writing it. One generic record holds a registration state, an optional start and end time,
 * optional capabilities, a dirty flag, an epoch and a version. Two aliases give it a type of
 * capabilities, one for exams and one for token registrations. The store reads and writes each
 * kind by its own id.
 */
package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import com.github.nscala_time.time.Imports.DateTime

import pl.edu.velvaro.rejestracje.core.Common
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState

object RegistrationStatesStorage {
    /**
     * A type alias cannot be called as a constructor, so the objects below mix in this apply to
     * make ExamRegistrationState(...) and TokenRegistrationState(...) build the shared record.
     */
    trait RegistrationStateBaseApply[T] {
        def apply(
            state: RegistrationState,
            start: Option[DateTime],
            end: Option[DateTime],
            capabilities: Option[T],
            isDirty: Boolean,
            epoch: Int,
            version: Int
        ): RegistrationStateBase[T] =
            RegistrationStateBase(
                state,
                start,
                end,
                capabilities,
                isDirty,
                epoch,
                version
            )
    }

    case class RegistrationStateBase[T](
        state: RegistrationState,
        start: Option[DateTime],
        end: Option[DateTime],
        capabilities: Option[T],

        isDirty: Boolean,

        epoch: Int,
        version: Int
    )

    case class ExamGroupRegistrationCapabilities(
        examGroupNo: ExamGroupNo,
        canRegister: Boolean,
        canUnregister: Boolean,
        hasAccess: Boolean
    )

    /**
     * Each value in groups also holds its own examGroupNo, so the map key and that field hold the
     * same group number.
     */
    case class ExamRegistrationCapabilities(
        canRegister: Boolean,
        canExchange: Boolean,
        canUnregister: Boolean,
        hasAccess: Boolean,
        groups: Map[ExamGroupNo, ExamGroupRegistrationCapabilities]
    )

    type ExamRegistrationState = RegistrationStateBase[ExamRegistrationCapabilities]
    object ExamRegistrationState
        extends RegistrationStateBaseApply[ExamRegistrationCapabilities]

    case class CourseInRegistrationCapabilities(
        isAvailable: Boolean
    )

    /**
     * The courses map nests CourseId, then TermId, then that term's availability.
     */
    case class TokenRegistrationCapabilities(
        registrationRoundId: RegistrationRoundId,
        courses: Map[CourseId, Map[TermId, CourseInRegistrationCapabilities]]
    )

    type TokenRegistrationState = RegistrationStateBase[TokenRegistrationCapabilities]
    object TokenRegistrationState
        extends RegistrationStateBaseApply[TokenRegistrationCapabilities]
}
/**
 * Every method returns a Future, and the setters complete with Common.Ack.
 */
trait RegistrationStatesStorage {
    def loadExamRegistrationState(
        examId: ExamId
    ): Future[RegistrationStatesStorage.ExamRegistrationState]
    def setExamRegistrationState(
        examId: ExamId,
        state: RegistrationStatesStorage.ExamRegistrationState
    ): Future[Common.Ack]

    def loadTokenRegistrationState(
        registrationId: RegistrationId
    ): Future[RegistrationStatesStorage.TokenRegistrationState]
    def setTokenRegistrationState(
        registrationId: RegistrationId,
        state: RegistrationStatesStorage.TokenRegistrationState
    ): Future[Common.Ack]
}
