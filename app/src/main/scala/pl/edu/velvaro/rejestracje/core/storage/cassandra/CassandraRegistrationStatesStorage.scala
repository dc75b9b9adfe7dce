/*
 * Keeps the registration state of each exam and of each token registration in Cassandra, split
 * between a state row and capability rows. The state row holds the scalar fields, while an exam's
 * group capabilities and a token round's course-term capabilities are rows of their own. Reading a
 * state therefore takes two queries, and the trait's load methods merge their results. Each save
 * first deletes the old capability rows, then writes the state row and the new capability rows
 * concurrently.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.{ExecutionContext, Future}

import com.websudos.phantom.dsl._

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage._

/**
 * Names are the states' toString values. A stored name missing from this map makes fromRow throw
 * NoSuchElementException, so a new RegistrationState must be added here before its rows can be
 * read.
 */
object CassandraRegistrationStatesStorage {
  /** Every state by the name it is stored under. */
  val states: Map[String, RegistrationState] = Seq(
    UndefinedRegistration, PendingRegistration, MicroRound, MicroBreak, SuspendedRegistration, FinishedRegistration
  ).map(state => state.toString -> state).toMap

  /**
   * Ids of the exams with a stored state: Cassandra cannot select "every exam but these", so
   * retainExams reads them here.
   */
  class ExamIds extends CassandraTable[ConcreteExamIds, Long] {
    object examId extends LongColumn(this) with PartitionKey[Long]

    override def fromRow(r: Row): Long = examId(r)
  }

  abstract class ConcreteExamIds extends ExamIds with RootConnector {
    /**
     * Reads the whole table, one row per exam.
     */
    def getExams(implicit executionContext: ExecutionContext): Future[Set[Long]] = select.fetch().map(_.toSet)

    def addExam(examId: Long): Future[ResultSet] = insert.value(_.examId, examId).future()

    /**
     * Removes all the listed ids in a single IN query.
     */
    def removeExams(examIds: List[Long]): Future[ResultSet] = delete.where(_.examId in examIds).future()
  }

  /**
   * One row per exam; the groups of its capabilities are kept in ExamGroupsCapabilities, so a
   * state read here has none.
   */
  class ExamRegistrationStates extends CassandraTable[ConcreteExamRegistrationStates, ExamRegistrationState] {
    object examId extends LongColumn(this) with PartitionKey[Long]
    object state extends StringColumn(this)
    object start extends OptionalDateTimeColumn(this)
    object end extends OptionalDateTimeColumn(this)
    /**
     * Tells a state with no capabilities apart from one whose four flags are all false.
     */
    object hasCapabilities extends BooleanColumn(this)
    object canRegister extends BooleanColumn(this)
    object canExchange extends BooleanColumn(this)
    object canUnregister extends BooleanColumn(this)
    object hasAccess extends BooleanColumn(this)
    object isDirty extends BooleanColumn(this)
    object epoch extends IntColumn(this)
    object version extends IntColumn(this)

    /**
     * Groups are left empty here; loadExamRegistrationState fills them in from
     * ExamGroupsCapabilities.
     */
    override def fromRow(r: Row): ExamRegistrationState = ExamRegistrationState(
      states(state(r)), start(r), end(r),
      if (hasCapabilities(r))
        Some(ExamRegistrationCapabilities(canRegister(r), canExchange(r), canUnregister(r), hasAccess(r), Map.empty))
      else None,
      isDirty(r), epoch(r), version(r)
    )
  }

  abstract class ConcreteExamRegistrationStates extends ExamRegistrationStates with RootConnector {
    def getState(examId: Long): Future[Option[ExamRegistrationState]] = select.where(_.examId eqs examId).one()

    /** Capabilities of None are stored with hasCapabilities false and every flag false. */
    def setState(examId: Long, s: ExamRegistrationState): Future[ResultSet] = {
      // Only the four flags are stored in this row; the groups map is written by the trait as
      // separate rows.
      val capabilities = s.capabilities
      insert.value(_.examId, examId).value(_.state, s.state.toString).value(_.start, s.start).value(_.end, s.end)
        .value(_.hasCapabilities, capabilities.isDefined)
        .value(_.canRegister, capabilities.exists(_.canRegister))
        .value(_.canExchange, capabilities.exists(_.canExchange))
        .value(_.canUnregister, capabilities.exists(_.canUnregister))
        .value(_.hasAccess, capabilities.exists(_.hasAccess))
        .value(_.isDirty, s.isDirty).value(_.epoch, s.epoch).value(_.version, s.version)
        .future()
    }

    def removeByExamIds(examIds: List[Long]): Future[ResultSet] = delete.where(_.examId in examIds).future()
  }

  class ExamGroupsCapabilities extends CassandraTable[ConcreteExamGroupsCapabilities, ExamGroupRegistrationCapabilities] {
    object examId extends LongColumn(this) with PartitionKey[Long]
    /**
     * The clustering key under the exam's partition gives one row per group, so a repeated group
     * number overwrites its row.
     */
    object examGroupNo extends LongColumn(this) with PrimaryKey[Long]
    object canRegister extends BooleanColumn(this)
    object canUnregister extends BooleanColumn(this)
    object hasAccess extends BooleanColumn(this)

    override def fromRow(r: Row): ExamGroupRegistrationCapabilities =
      ExamGroupRegistrationCapabilities(ExamGroupNo(examGroupNo(r)), canRegister(r), canUnregister(r), hasAccess(r))
  }

  abstract class ConcreteExamGroupsCapabilities extends ExamGroupsCapabilities with RootConnector {
    /**
     * Returns every group of the exam in one partition read.
     */
    def getByExamId(examId: Long): Future[List[ExamGroupRegistrationCapabilities]] =
      select.where(_.examId eqs examId).fetch()

    def addGroup(examId: Long, group: ExamGroupRegistrationCapabilities): Future[ResultSet] =
      insert.value(_.examId, examId).value(_.examGroupNo, group.examGroupNo.value)
        .value(_.canRegister, group.canRegister).value(_.canUnregister, group.canUnregister)
        .value(_.hasAccess, group.hasAccess)
        .future()

    def removeByExamIds(examIds: List[Long]): Future[ResultSet] = delete.where(_.examId in examIds).future()
  }

  /**
   * One row per token registration; registrationRoundId is set exactly when the state has
   * capabilities, whose courses are kept in TokenRoundsCapabilities.
   */
  class TokenRegistrationStates extends CassandraTable[ConcreteTokenRegistrationStates, TokenRegistrationState] {
    object registrationId extends StringColumn(this) with PartitionKey[String]
    object state extends StringColumn(this)
    object start extends OptionalDateTimeColumn(this)
    object end extends OptionalDateTimeColumn(this)
    /**
     * Null when the state has no capabilities, and fromRow maps that back to None.
     */
    object registrationRoundId extends OptionalLongColumn(this)
    object isDirty extends BooleanColumn(this)
    object epoch extends IntColumn(this)
    object version extends IntColumn(this)

    override def fromRow(r: Row): TokenRegistrationState = TokenRegistrationState(
      states(state(r)), start(r), end(r),
      registrationRoundId(r).map(id => TokenRegistrationCapabilities(RegistrationRoundId(id), Map.empty)),
      isDirty(r), epoch(r), version(r)
    )
  }

  abstract class ConcreteTokenRegistrationStates extends TokenRegistrationStates with RootConnector {
    def getState(registrationId: String): Future[Option[TokenRegistrationState]] =
      select.where(_.registrationId eqs registrationId).one()

    def getAllRegistrations(implicit executionContext: ExecutionContext): Future[Set[String]] =
      // Selects only the key column and reads every row.
      select(_.registrationId).fetch().map(_.toSet)

    /**
     * Only the round id of the capabilities is stored here; its courses go to
     * TokenRoundsCapabilities.
     */
    def setState(registrationId: String, s: TokenRegistrationState): Future[ResultSet] =
      insert.value(_.registrationId, registrationId).value(_.state, s.state.toString)
        .value(_.start, s.start).value(_.end, s.end)
        .value(_.registrationRoundId, s.capabilities.map(_.registrationRoundId.value))
        .value(_.isDirty, s.isDirty).value(_.epoch, s.epoch).value(_.version, s.version)
        .future()

    def remove(registrationIds: List[String]): Future[ResultSet] =
      delete.where(_.registrationId in registrationIds).future()
  }

  /**
   * One flattened entry of the courses map: a course, one of its terms, and that term's
   * capabilities.
   */
  case class CourseTermCapabilities(courseId: CourseId, termId: TermId, capabilities: CourseInRegistrationCapabilities)

  /** Capabilities of the current round of a token registration, per course and term. */
  class TokenRoundsCapabilities extends CassandraTable[ConcreteTokenRoundsCapabilities, CourseTermCapabilities] {
    object registrationId extends StringColumn(this) with PartitionKey[String]
    /**
     * Course and term are both clustering keys, so each course-and-term pair of a registration has
     * exactly one row.
     */
    object courseId extends StringColumn(this) with PrimaryKey[String]
    object termId extends StringColumn(this) with PrimaryKey[String]
    object isAvailable extends BooleanColumn(this)

    override def fromRow(r: Row): CourseTermCapabilities =
      CourseTermCapabilities(CourseId(courseId(r)), TermId(termId(r)), CourseInRegistrationCapabilities(isAvailable(r)))
  }

  abstract class ConcreteTokenRoundsCapabilities extends TokenRoundsCapabilities with RootConnector {
    def getByRegistrationId(registrationId: String): Future[List[CourseTermCapabilities]] =
      select.where(_.registrationId eqs registrationId).fetch()

    def addCourse(registrationId: String, course: CourseTermCapabilities): Future[ResultSet] =
      insert.value(_.registrationId, registrationId).value(_.courseId, course.courseId.value)
        .value(_.termId, course.termId.value).value(_.isAvailable, course.capabilities.isAvailable)
        .future()

    def removeByRegistrationIds(registrationIds: List[String]): Future[ResultSet] =
      delete.where(_.registrationId in registrationIds).future()
  }
}

/**
 * A state is replaced whole: its old capability rows are removed before the new ones are written.
 * A state never set fails its load with NoSuchElementException.
 */
trait CassandraRegistrationStatesStorage extends RegistrationStatesStorage {
  // The self-type supplies db, logIt and the implicit execution context for the
  // for-comprehensions.
  this: CassandraDataStorageBase =>

  import CassandraRegistrationStatesStorage._

  /**
   * Table objects are taken once from db when the trait is initialized.
   */
  val exam_ids_table = db.exam_ids_table
  val exam_registration_states_table = db.exam_registration_states_table
  val exam_groups_capabilities_table = db.exam_groups_capabilities_table
  val token_registration_states_table = db.token_registration_states_table
  val token_rounds_capabilities_table = db.token_rounds_capabilities_table

  def loadExamRegistrationState(examId: ExamId): Future[ExamRegistrationState] = logIt("loadExamRegistrationState") {
    for {
      // A missing state row fails here with NoSuchElementException from get; the group query runs
      // only after the state is found.
      state <- exam_registration_states_table.getState(examId.value).map(_.get)
      // Group rows are attached only when the state row says it has capabilities; for a state
      // without them, any group rows are ignored.
      groups <- exam_groups_capabilities_table.getByExamId(examId.value)
    } yield state.copy(capabilities = state.capabilities.map(_.copy(groups = groups.map(g => g.examGroupNo -> g).toMap)))
  }

  def setExamRegistrationState(examId: ExamId, state: ExamRegistrationState): Future[Ack.type] =
    logIt("setExamRegistrationState") {
      for {
        // Old group rows are removed first, so a group absent from the new state does not survive;
        // the writes below start only after this delete completes.
        _ <- exam_groups_capabilities_table.removeByExamIds(List(examId.value))
        // The exam id, the state row and each group row are written concurrently. Future.sequence
        // fails if any write fails, and the other writes are not undone. Writing the exam id on
        // every save leaves one row, because the insert overwrites it.
        _ <- Future.sequence(
          exam_ids_table.addExam(examId.value) +:
            exam_registration_states_table.setState(examId.value, state) +:
            state.capabilities.toSeq.flatMap(_.groups.values).map(exam_groups_capabilities_table.addGroup(examId.value, _))
        )
      } yield Ack
    }

  def loadTokenRegistrationState(registrationId: RegistrationId): Future[TokenRegistrationState] =
    logIt("loadTokenRegistrationState") {
      for {
        // A missing state row fails here the same way as for exams.
        state <- token_registration_states_table.getState(registrationId.value).map(_.get)
        courses <- token_rounds_capabilities_table.getByRegistrationId(registrationId.value)
      } yield state.copy(capabilities = state.capabilities.map(_.copy(courses = courses.groupBy(_.courseId).map {
        case (courseId, terms) => courseId -> terms.map(t => t.termId -> t.capabilities).toMap
      })))
    }

  def setTokenRegistrationState(registrationId: RegistrationId, state: TokenRegistrationState): Future[Ack.type] =
    logIt("setTokenRegistrationState") {
      // The inverse of that grouping gives one CourseTermCapabilities per course and term, and
      // none when the capabilities are None.
      val courses = for {
        capabilities <- state.capabilities.toSeq
        (courseId, terms) <- capabilities.courses
        (termId, course) <- terms
      } yield CourseTermCapabilities(courseId, termId, course)
      for {
        // Old course rows are removed before the new ones are written, so courses or terms that
        // were dropped disappear.
        _ <- token_rounds_capabilities_table.removeByRegistrationIds(List(registrationId.value))
        // Unlike exams, there is no separate id table; the state row and each course row are
        // written concurrently.
        _ <- Future.sequence(
          token_registration_states_table.setState(registrationId.value, state) +:
            courses.map(token_rounds_capabilities_table.addCourse(registrationId.value, _))
        )
      } yield Ack
    }
}
