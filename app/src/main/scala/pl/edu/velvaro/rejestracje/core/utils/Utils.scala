package pl.edu.velvaro.rejestracje.core.utils

import java.net.{URLDecoder, URLEncoder}

import scala.collection.immutable.SortedMap
import scala.util.control.NonFatal

import akka.actor._
import org.joda.time.format.{DateTimeFormatter, ISODateTimeFormat}

import pl.edu.velvaro.rejestracje.core.database.ExamRowTypes.{ExamCondition, GradeValue}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

object Utils {
  implicit class MapWithTransformValues[K, V](map: Map[K, V]) {
    /**
     * Like mapValues, but strict: f runs once per entry here, not on every lookup.
     */
    def transformValues[W](f: V => W): Map[K, W] = map.map { case (k, v) => k -> f(v) }
  }

  /**
   * Students, exam runners and token runners are named after their ids, so the id is read back
   * from the actor's name.
   */
  implicit class ActorRefWithId(ref: ActorRef) {
    def userId: UserId = UserId(ref.path.name.toLong)
    def examId: ExamId = ExamId(ref.path.name.toLong)
    def registrationId: RegistrationId = RegistrationId(URLDecoder.decode(ref.path.name, "UTF-8"))
  }

  def encodeAsActorName(name: String): String = URLEncoder.encode(name, "UTF-8")

  /**
   * A child that fails while starting cannot be repaired by a restart, so the failure goes up;
   * anything else follows the default strategy.
   */
  val escalatingInitializationStrategy: OneForOneStrategy = OneForOneStrategy() {
    case _: ActorInitializationException => SupervisorStrategy.Escalate
    case e => SupervisorStrategy.defaultDecider(e)
  }

  /**
   * host:port of an address; a local address (no host) stands for selfAddress.
   */
  def addressHost(address: Address, selfAddress: Address): String = {
    val global = if (address.host.isDefined) address else selfAddress
    s"${global.host.getOrElse("")}:${global.port.getOrElse(0)}"
  }

  /**
   * The block's value, or Status.Failure with what it threw, ready to be sent as a reply.
   */
  def catchAsFailure[T](block: => T): Any =
    try block catch { case NonFatal(e) => Status.Failure(e) }

  implicit val examSlotNoOrdering: Ordering[ExamSlotNo] = Ordering.by(_.value)

  /**
   * Slots numbered from 1 with the group's capacity spread over them; the first capacity % count
   * slots take one seat more. For example 10 seats in 3 slots give 4, 3, 3.
   */
  def orderSlots(slotsCount: Int, capacity: Int): SortedMap[ExamSlotNo, Int] =
    SortedMap((1 to slotsCount).map { no =>
      ExamSlotNo(no) -> (capacity / slotsCount + (if (no <= capacity % slotsCount) 1 else 0))
    }: _*)

  /**
   * Report ids of the admission conditions that no grade meets. Each condition comes with every
   * grade value the student has in its report, or None when there is none. A condition with a
   * grade order needs a grade of that type at least that high; one without needs a passing grade.
   */
  def getUnmetAdmissionConditions(grades: Seq[(ExamCondition, Option[GradeValue])]): Set[ReportId] = {
    def meets(condition: ExamCondition, gradeValue: GradeValue): Boolean =
      condition.gradeOrder.fold(gradeValue.isPassing) { order =>
        condition.gradeTypeId.forall(_ == gradeValue.gradeTypeId) && gradeValue.gradeOrder.value >= order.value
      }

    val met = grades.collect {
      case (condition, Some(gradeValue)) if meets(condition, gradeValue) => condition.examReportId
    }.toSet
    grades.map(_._1.examReportId).toSet -- met
  }

  val dateTimeFormat: DateTimeFormatter = ISODateTimeFormat.dateTime()

  /**
   * Runs an action whose result is piped to self, then waits for the expected reply, stashing any
   * other message. A Status.Failure instead makes it try again after the backoff's delay; a
   * message that fallback takes abandons the wait.
   */
  trait ActorBackoff {
    this: Actor with ActorLogging with Stash =>

    private var attemptNo = 0
    private case class Retry(attempt: Int)

    def actorBackoff(name: String)(action: => Unit)(expect: Receive)(
      fallback: Receive = Actor.emptyBehavior,
      logAsError: Throwable => Boolean = _ => true
    )(implicit backoff: Backoff): Unit = {
      attemptNo += 1
      val attempt = attemptNo
      val me = self

      def waiting: Receive = {
        case msg if expect.isDefinedAt(msg) =>
          context.unbecome()
          backoff.reset()
          unstashAll()
          expect(msg)
        case Status.Failure(e) =>
          if (logAsError(e)) log.error(e, s"$name failed, retrying")
          else log.info(s"$name failed, retrying: $e")
          backoff.backoff(me ! Retry(attempt))
        case Retry(`attempt`) =>
          log.debug(s"$name: retry")
          action
        case Retry(_) =>
        case msg if fallback.isDefinedAt(msg) =>
          context.unbecome()
          unstashAll()
          fallback(msg)
        case _ =>
          stash()
      }

      log.debug(name)
      context.become(waiting, discardOld = false)
      action
    }

    def actorBackoff(name: String, action: () => Unit)(expect: Receive)(implicit backoff: Backoff): Unit =
      actorBackoff(name)(action())(expect)()

    def actorBackoff(
      name: String,
      action: () => Unit,
      expect: Receive,
      fallback: Receive,
      logAsError: PartialFunction[Throwable, Boolean]
    )(implicit backoff: Backoff): Unit =
      actorBackoff(name)(action())(expect)(fallback, logAsError)
  }
}
