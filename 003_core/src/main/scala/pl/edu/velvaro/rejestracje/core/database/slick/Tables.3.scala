package pl.edu.velvaro.rejestracje.core.database.slick

import org.joda.time.DateTime

import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

private[database] trait Tables extends ExamTables {
	// The profile and column-type traits supply the implicit mappings for ClassGroupNo, UserSex
	// and the other custom column types.
	this: DatabaseProfile with EnumeratedColumnTypes with OtherColumnTypes =>

	import profile.api._ // scalastyle:ignore import.grouping

	class ClassGroupParticipants(tag: Tag)
	  extends Table[ClassGroupParticipant](tag, "DZ_OSOBY_GRUP") {
		/**
		 * Order must match ClassGroupParticipant's fields, since tupled and unapply work by
		 * position. Swapping same-typed columns such as tokensPurchased and tokensSpent still
		 * compiles but silently mixes values.
		 */
		override def * =
			(classGroupNo, courseUnitId, isPaid, registrationDate,
			  registrationUserId, tokenTypeId, tokensPurchased,
			  tokensPurchasedPrice, tokensSpent, userId) <>
			  (ClassGroupParticipant.tupled, ClassGroupParticipant.unapply)

		/**
		 * Non-Option columns like this, zaj_cyk_id and os_id make Slick fail when reading NULL.
		 */
		val classGroupNo = column[ClassGroupNo]("gr_nr")
		val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
		val isPaid = column[Option[Boolean]]("czy_zaplacone")
		val registrationDate = column[Option[DateTime]]("rej_data")
		val registrationUserId = column[Option[UserId]]("rej_os_id")
		val tokenTypeId = column[Option[TokenTypeId]]("tzet_kod")
		val tokensPurchased = column[Option[Int]]("zet_kupione")
		val tokensPurchasedPrice = column[Option[Double]]("zet_kupione_cena")
		val tokensSpent = column[Option[Int]]("zet_wydane")
		val userId = column[UserId]("os_id")
	}

	class ClassGroupsProgrammesStages(tag: Tag)
	  extends Table[ClassGroupProgrammeStage](tag, "DZ_PRG_ETP_GRUP") {
		/**
		 * Positional, like ClassGroupParticipants.
		 */
		override def * =
			(classGroupNo, courseUnitId, facultyId, programmeId, sex, stageId) <>
			  (ClassGroupProgrammeStage.tupled, ClassGroupProgrammeStage.unapply)

		val classGroupNo = column[ClassGroupNo]("gr_nr")
		val courseUnitId = column[CourseUnitId]("zaj_cyk_id")
		val facultyId = column[Option[FacultyId]]("jed_org_kod")
		val programmeId = column[Option[ProgrammeId]]("prg_kod")
		val sex = column[Option[UserSex]]("plec")
		val stageId = column[Option[StageId]]("etp_kod")
	}

}
