package pl.edu.velvaro.rejestracje.core.database

import org.joda.time.DateTime

import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

object RowTypes {
	case class Room(
		buildingId: BuildingId,
		id: RoomId,
		number: String
	)

	/**
	 * Only the Polish description is required; the English one may be None.
	 */
	case class Stage(
		descriptionEN: Option[String],
		descriptionPL: String,
		id: StageId
	)

	case class StageStudent(
		id: StageStudentId,
		programmeStudentId: ProgrammeStudentId,
		stageId: StageId,
		status: StageStudentStatus
	)

	case class StudentTokens(
		count: Int,
		isCancelled: Boolean,
		limit: Int,
		tokenTypeId: TokenTypeId,
		userId: UserId
	)

	case class Term(
		dateFrom: DateTime,
		dateTo: DateTime,
		descriptionEN: Option[String],
		descriptionPL: String,
		id: TermId,
		order: Long
	)

	case class Test(
		id: TestId,
		nameEN: Option[String],
		namePL: String
	)

	case class TestResult(
		result: Double,
		testId: TestId,
		userId: UserId
	)

	case class Title(
		id: TitleId,
		name: String
	)

	/**
	 * None means no price is set for this token type in this registration, which is distinct from
	 * Some(0.0).
	 */
	case class TokenPrice(
		price: Option[Double],
		registrationId: RegistrationId,
		tokenTypeId: TokenTypeId
	)

	case class TokenType(
		descriptionPL: String,
		id: TokenTypeId,
		isActive: Boolean
	)

	case class User(
		firstName: String,
		id: UserId,
		lastName: String,
		sex: UserSex,
		titleAfter: Option[TitleId],
		titleBefore: Option[TitleId]
	)

	case class ApiToken(
		token: String,
		userId: UserId
	)

	/**
	 * Begin and end are separate hour and minute Ints, so compare them as (hour, minute) pairs:
	 * 9:45 comes before 10:15 even though 45 > 15.
	 */
	case class WeeklyMeetingOption(
		day: WeeklyMeetingOptionDay,
		hourBegin: Int,
		hourEnd: Int,
		id: WeeklyMeetingOptionId,
		minuteBegin: Int,
		minuteEnd: Int
	)

}
