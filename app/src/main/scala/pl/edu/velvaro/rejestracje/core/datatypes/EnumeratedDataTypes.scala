/*
 * Models the system's fixed code lists as sealed families of case objects, each carrying a native
 * code of type String or Char and sometimes extra flags. Every family has a companion factory
 * object that lists its members in enumerate. The factory builds a name-keyed lookup map from that
 * list on first use and decodes names back to members. Lookup is by each object's Scala name, not
 * by its native code.
 */
package pl.edu.velvaro.rejestracje.core.datatypes

object EnumeratedDataTypes {
  /**
   * Sealed, so every family and member must be declared in this file; NT is the type of the native
   * code only and plays no part in lookup.
   */
  abstract sealed class EnumeratedDataType[NT] {
    /**
     * Supplied by each family's constructor; the factory never reads it, so members cannot be
     * found by native code through decode.
     */
    val nativeCode: NT

    /**
     * For a case object, toString yields its own simple name, so RegistrationStatus.Active gets
     * code "Active" while its nativeCode is 'A'.
     */
    val code: String = toString
  }

  /**
   * Each factory is the companion case object of its family; T ties the factory to members sharing
   * the native code type NT.
   */
  abstract sealed class EnumeratingFactory[T <: EnumeratedDataType[NT], NT] {
    /**
     * The order here is the order callers iterate in; decode finds only members listed here, so a
     * new case object must also be added to this Seq.
     */
    val enumerate: Seq[T]

    /**
     * Lazy because enumerate is a val of the subclass, which is still unset while this parent's
     * constructor runs; a strict val would read it too early. toMap keeps the last entry on a
     * duplicate key, but names within one factory are distinct.
     */
    lazy val lookup: Map[String, T] =
      enumerate map (x => x.code -> x) toMap

    /**
     * Case-sensitive match on the Scala name: RegistrationStatus.decode("Finished") returns
     * Finished, while decode("Z") or decode("finished") throws. The message interpolates the
     * factory's own name, for example "Unknown RegistrationStatus: Z".
     */
    def decode(code: String): T =
      lookup.getOrElse(
        code,
        throw new IllegalArgumentException(s"Unknown $this: $code")
      )
  }

  /* scalafmt: { maxColumn = 250 } */
  abstract sealed class ClassGroupWeeklyMeetingFrequency(val nativeCode: String)
      extends EnumeratedDataType[String]
  case object ClassGroupWeeklyMeetingFrequency
      extends EnumeratingFactory[ClassGroupWeeklyMeetingFrequency, String] {
    val enumerate =
      Seq(
        EveryWeek,
        EvenWeeks,
        OddWeeks,
        EveryMonth,
        Once,
        Weekends,
        WorkingDays,
        EveryDay,
        Other
      )

    /**
     * Native codes here are multi-letter strings; since decode goes by name, "CO_TYDZIEN" is not
     * accepted by decode.
     */
    case object EveryWeek extends ClassGroupWeeklyMeetingFrequency("CO_TYDZIEN")
    case object EvenWeeks
        extends ClassGroupWeeklyMeetingFrequency("CO_DWA_TYG_PARZ")
    case object OddWeeks
        extends ClassGroupWeeklyMeetingFrequency("CO_DWA_TYG_NIEPARZ")
    case object EveryMonth
        extends ClassGroupWeeklyMeetingFrequency("CO_MIESIAC")
    case object Once
        extends ClassGroupWeeklyMeetingFrequency("JEDNOKROTNIE")
    case object Weekends
        extends ClassGroupWeeklyMeetingFrequency("WEEKENDY")
    case object WorkingDays
        extends ClassGroupWeeklyMeetingFrequency("DNI_ROBOCZE")
    case object EveryDay
        extends ClassGroupWeeklyMeetingFrequency("CODZIENNIE")
    case object Other
        extends ClassGroupWeeklyMeetingFrequency("INNA_CZESTOTLIWOSC")
  }

  /**
   * The second parameter list carries two permission flags that travel with the code.
   */
  abstract sealed class CourseInRegistrationStatus(val nativeCode: Char)(
    val canRegister: Boolean,
    val canUnregister: Boolean
  ) extends EnumeratedDataType[Char]

  case object CourseInRegistrationStatus
      extends EnumeratingFactory[CourseInRegistrationStatus, Char] {

    val enumerate =
      Seq(
        RegisterAndUnregister,
        OnlyUnregister,
        ClosedForRegistration,
        OnlyRegister
      )

    /**
     * The four members cover each true/false pairing of canRegister and canUnregister exactly
     * once: A both, B only unregister, C neither, D only register.
     */
    case object RegisterAndUnregister extends CourseInRegistrationStatus('A')(canRegister = true, canUnregister = true)
    case object OnlyUnregister extends CourseInRegistrationStatus('B')(canRegister = false, canUnregister = true)
    case object ClosedForRegistration extends CourseInRegistrationStatus('C')(canRegister = false, canUnregister = false)
    case object OnlyRegister extends CourseInRegistrationStatus('D')(canRegister = true, canUnregister = false)
  }

  /**
   * Shares the member names AcceptedApplication and RejectedApplication with
   * CourseStudentRegistrationStatus, but the chars differ: here accepted is 'Z' and rejected 'O',
   * there accepted is 'A' and rejected 'Z'.
   */
  abstract sealed class CourseProgrammeStudentStatus(val nativeCode: Char)
      extends EnumeratedDataType[Char]
  case object CourseProgrammeStudentStatus
      extends EnumeratingFactory[CourseProgrammeStudentStatus, Char] {
    val enumerate =
      Seq(
        AcceptedAutomatically,
        Application,
        AcceptedApplication,
        RejectedApplication
      )

    case object AcceptedAutomatically
        extends CourseProgrammeStudentStatus('A')
    case object Application extends CourseProgrammeStudentStatus('P')
    case object AcceptedApplication extends CourseProgrammeStudentStatus('Z')
    case object RejectedApplication extends CourseProgrammeStudentStatus('O')
  }

  abstract sealed class CourseStudentRegistrationStatus(val nativeCode: Char)
      extends EnumeratedDataType[Char]
  case object CourseStudentRegistrationStatus
      extends EnumeratingFactory[CourseStudentRegistrationStatus, Char] {
    val enumerate =
      Seq(
        UnexaminedApplication,
        PermanentlyRejectedApplication,
        RejectedApplication,
        RegisteredInOtherWay,
        WithdrawnAcceptedApplication,
        WithdrawnApplication,
        AcceptedApplication
      )

    /**
     * The same char can mean different things in different families, so a nativeCode must always
     * be read through the right factory; 'Z' here is RejectedApplication.
     */
    case object UnexaminedApplication
        extends CourseStudentRegistrationStatus('P')
    case object PermanentlyRejectedApplication
        extends CourseStudentRegistrationStatus('O')
    case object RejectedApplication
        extends CourseStudentRegistrationStatus('Z')
    case object RegisteredInOtherWay
        extends CourseStudentRegistrationStatus('X')
    case object WithdrawnAcceptedApplication
        extends CourseStudentRegistrationStatus('U')
    case object WithdrawnApplication
        extends CourseStudentRegistrationStatus('V')
    case object AcceptedApplication extends CourseStudentRegistrationStatus('A')
  }

  /**
   * isActive is fixed per member; of the five, only Student is true.
   */
  abstract sealed class ProgrammeStudentStatus(val nativeCode: String)(
    val isActive: Boolean
  ) extends EnumeratedDataType[String]

  case object ProgrammeStudentStatus
      extends EnumeratingFactory[ProgrammeStudentStatus, String] {

    val enumerate =
      Seq(Student, Expelled, CompletedEndOfStudies, CompletedBeforeDiploma, Diploma)

    case object Student extends ProgrammeStudentStatus("STU")(isActive = true)
    case object Expelled extends ProgrammeStudentStatus("SKR")(isActive = false)
    case object CompletedEndOfStudies extends ProgrammeStudentStatus("ABS-KS")(isActive = false)
    case object CompletedBeforeDiploma extends ProgrammeStudentStatus("ABS-PD")(isActive = false)
    case object Diploma extends ProgrammeStudentStatus("DYP")(isActive = false)
  }

  abstract sealed class RegistrationStatus(val nativeCode: Char)
      extends EnumeratedDataType[Char]

  /**
   * decode("Processing") gives the member whose native code is 'O', not 'P'; 'P' belongs to
   * Preparation.
   */
  case object RegistrationStatus
      extends EnumeratingFactory[RegistrationStatus, Char] {

    val enumerate =
      Seq(
        Preparation,
        Active,
        Processing,
        Finished
      )

    case object Preparation extends RegistrationStatus('P')
    case object Active extends RegistrationStatus('A')
    case object Processing extends RegistrationStatus('O')
    case object Finished extends RegistrationStatus('Z')
  }

  /* scalafmt: { maxColumn = 80 } */
  abstract sealed class RegistrationType(val nativeCode: Char)
      extends EnumeratedDataType[Char]

  /**
   * Direct and MicroRound here are separate objects from the like-named ones in RegistrationModel,
   * with Char codes 'Z' and 'M' instead of String codes "S" and "M".
   */
  case object RegistrationType extends EnumeratingFactory[RegistrationType, Char] {
    val enumerate = Seq(Direct, MicroRound)

    case object Direct extends RegistrationType('Z')
    case object MicroRound extends RegistrationType('M')
  }

  /* scalafmt: { maxColumn = 250 } */
  abstract sealed class StageStudentStatus(val nativeCode: Char)(
    val isActive: Boolean
  ) extends EnumeratedDataType[Char]

  /* scalafmt: { maxColumn = 120 } */
  case object StageStudentStatus extends EnumeratingFactory[StageStudentStatus, Char] {
    /**
     * Three of the ten members are active: InProgress, PassedConditionallyInProgress and
     * LeaveInProgress; every other member has isActive false.
     */
    val enumerate =
      Seq(
        InProgress,
        PassedByOperator,
        NotPassedByOperator,
        PassedConditionallyInProgress,
        PassedBySystem,
        NotPassedBySystem,
        LeaveInProgress,
        AfterLeave,
        PassedAfterConditionalPromotion,
        NotPassedAfterConditionalPromotion
      )

    case object InProgress extends StageStudentStatus('X')(isActive = true)
    case object PassedByOperator extends StageStudentStatus('Z')(isActive = false)
    case object NotPassedByOperator extends StageStudentStatus('N')(isActive = false)
    case object PassedConditionallyInProgress extends StageStudentStatus('W')(isActive = true)
    case object PassedBySystem extends StageStudentStatus('A')(isActive = false)
    case object NotPassedBySystem extends StageStudentStatus('R')(isActive = false)
    case object LeaveInProgress extends StageStudentStatus('D')(isActive = true)
    case object AfterLeave extends StageStudentStatus('E')(isActive = false)
    case object PassedAfterConditionalPromotion extends StageStudentStatus('S')(isActive = false)
    case object NotPassedAfterConditionalPromotion extends StageStudentStatus('T')(isActive = false)
  }

  abstract sealed class UserSex(val nativeCode: Char)
      extends EnumeratedDataType[Char]

  /**
   * Female's native code is 'K', not 'F'.
   */
  case object UserSex extends EnumeratingFactory[UserSex, Char] {
    val enumerate = Seq(Male, Female)

    case object Male extends UserSex('M')
    case object Female extends UserSex('K')
  }

  abstract sealed class WeeklyMeetingOptionDay(val nativeCode: String)
      extends EnumeratedDataType[String]

  /**
   * Native codes contain non-ASCII letters; decode still matches the ASCII Scala names such as
   * "Wednesday".
   */
  case object WeeklyMeetingOptionDay
      extends EnumeratingFactory[WeeklyMeetingOptionDay, String] {

    val enumerate =
      Seq(Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday)

    case object Monday extends WeeklyMeetingOptionDay("PONIEDZIAŁEK")
    case object Tuesday extends WeeklyMeetingOptionDay("WTOREK")
    case object Wednesday extends WeeklyMeetingOptionDay("ŚRODA")
    case object Thursday extends WeeklyMeetingOptionDay("CZWARTEK")
    case object Friday extends WeeklyMeetingOptionDay("PIĄTEK")
    case object Saturday extends WeeklyMeetingOptionDay("SOBOTA")
    case object Sunday extends WeeklyMeetingOptionDay("NIEDZIELA")
  }

  abstract sealed class ExaminationSessionStatus(val nativeCode: String) extends EnumeratedDataType[String]

  case object ExaminationSessionStatus
    extends EnumeratingFactory[ExaminationSessionStatus, String] {

    /**
     * Names stand as given; for P, R, X and Z the name and native code are the same string, while
     * Aktywny is decoded by "Aktywny" although its native code is "A".
     */
    val enumerate = Seq(
      Aktywny,
      P,
      R,
      X,
      Z
    )

    case object Aktywny extends ExaminationSessionStatus("A")
    case object P extends ExaminationSessionStatus("P")
    case object R extends ExaminationSessionStatus("R")
    case object X extends ExaminationSessionStatus("X")
    case object Z extends ExaminationSessionStatus("Z")
  }

  abstract sealed class RegistrationModel(val nativeCode: String) extends EnumeratedDataType[String]

  case object RegistrationModel
    extends EnumeratingFactory[RegistrationModel, String] {
    /**
     * Unlike the other lists, MicroRound comes before Direct, which sets the iteration order of
     * enumerate.
     */
    val enumerate = Seq(MicroRound, Direct)

    case object MicroRound extends RegistrationModel("M")
    case object Direct extends RegistrationModel("S")
  }

  abstract sealed class ExamType(val nativeCode: String) extends EnumeratedDataType[String]

  case object ExamType
    extends EnumeratingFactory[ExamType, String] {
    /**
     * Exam has native code "E" and Test "K"; decode needs "Exam" or "Test".
     */
    val enumerate = Seq(Exam, Test)

    case object Exam extends ExamType("E")
    case object Test extends ExamType("K")
  }
}
