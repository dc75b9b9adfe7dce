/*
 * Runs registration computations inside an Akka actor: at construction it instantiates the exam
 * and token computers whose class names the configuration gives, and it answers each matching
 * request message to its sender with a result case class. The companion object's request types
 * carry current registrations, students' wishes, capacities and tokens. The result types carry the
 * sets of registrations, exchanges and unregistrations that a computer produced. Each computation
 * is timed under a StatsD metric name and wrapped in Utils.catchAsFailure before the reply.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute

import akka.actor.{Actor, ActorLogging}
import akka.event.LoggingAdapter
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.compute.RegistrationComputerWorker._
import pl.edu.velvaro.rejestracje.core.runner.compute.exam.ExamRegistrationComputer
import pl.edu.velvaro.rejestracje.core.runner.compute.token.TokenRegistrationComputer
import pl.edu.velvaro.rejestracje.core.utils.Utils
import pl.edu.velvaro.rejestracje.stats.StatsDTimerUtils

object RegistrationComputerWorker {
  case class ExamComputeRequest(
      registered: Map[UserId, (ExamGroupNo, ExamSlotNo)],
      wantRegister: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
      wantExchange: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
      wantUnregister: Set[UserId],
      capacities: Map[ExamGroupNo, Map[ExamSlotNo, Int]])

  case class ExamComputeResult(
    toRegister: Set[(UserId, ExamGroupNo, ExamSlotNo)],
    toExchange: Set[(UserId, (ExamGroupNo, ExamSlotNo), (ExamGroupNo, ExamSlotNo))],
    toUnregister: Set[(UserId, ExamGroupNo, ExamSlotNo)])

  case class TokenComputeRequest(
      registered: Map[UserId, Map[CourseUnitId, ClassGroupNo]],
      wantRegister: Map[UserId, Map[CourseUnitId, Seq[ClassGroupNo]]],
      wantExchange: Map[UserId, Seq[(CourseUnitId, (CourseUnitId, ClassGroupNo))]],
      wantUnregister: Map[UserId, Set[CourseUnitId]],
      classGroupsCapacities: Map[CourseUnitId, Map[ClassGroupNo, Int]],
      courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)],
      studentsTokens: Map[UserId, Map[TokenTypeId, Int]])

  case class TokenComputeResult(
    toRegister: Set[(UserId, CourseUnitId, ClassGroupNo)],
    toExchange: Set[(UserId, (CourseUnitId, ClassGroupNo), (CourseUnitId, ClassGroupNo))],
    toUnregister: Set[(UserId, CourseUnitId, ClassGroupNo)])
}

class RegistrationComputerWorker(implicit statsd: StatsDClient, config: Config) extends Actor with ActorLogging {

  override implicit val log: LoggingAdapter = super.log

  // The computer implementation is loaded by class name from the configuration
  val examRegistrationComputer: Option[ExamRegistrationComputer] =
    // Without a registrations.exam section this stays None. If the section exists but lacks
    // computer-class, getString throws inside the try.
    if (config.hasPath("registrations.exam")) {
      val computerClass = config.getString("registrations.exam.computer-class")
      try {
        // The class needs an accessible no-argument constructor, and a class that is not an
        // ExamRegistrationComputer fails the cast with ClassCastException.
        Some(Class.forName(computerClass).newInstance().asInstanceOf[ExamRegistrationComputer])
      } catch {
        case e: Throwable =>
          log.error(e, "Could not load computer-class for exam registrations")
          // Rethrowing makes actor construction fail instead of leaving a worker without its
          // configured computer.
          throw e
      }
    } else {
      None
    }

  val tokenRegistrationComputer: Option[TokenRegistrationComputer] =
    // This is the same loading as for exams, under the registrations.token section.
    if (config.hasPath("registrations.token")) {
      val computerClass = config.getString("registrations.token.computer-class")
      try {
        Some(Class.forName(computerClass).newInstance().asInstanceOf[TokenRegistrationComputer])
      } catch {
        case e: Throwable =>
          log.error(e, "Could not load computer-class for token registrations")
          throw e
      }
    } else {
      None
    }

  def receive = {
    // When no exam computer is configured the guard leaves the message unmatched, so Akka treats
    // it as unhandled and sends no reply.
    case ExamComputeRequest(registered, wantRegister, wantExchange, wantUnregister, capacities) if examRegistrationComputer.isDefined =>
      sender ! Utils.catchAsFailure {
        // compute returns a triple, and tupled maps it in order onto toRegister, toExchange and
        // toUnregister.
        ExamComputeResult.tupled(
          StatsDTimerUtils.timeSync("exam.compute") {
            // The guard has already checked isDefined, so get cannot meet None here.
            val computer = examRegistrationComputer.get
            computer.compute(registered, wantRegister, wantExchange, wantUnregister, capacities)
          }
        )
      }
    case TokenComputeRequest(registered, wantRegister, wantExchange, wantUnregister, classGroupsCapacities, courseUnitsTokens, studentsTokens)
      // As for exams, a missing token computer leaves this request unhandled.
      if tokenRegistrationComputer.isDefined =>
      sender ! Utils.catchAsFailure {
        TokenComputeResult.tupled(
          StatsDTimerUtils.timeSync("token.compute") {
            val computer = tokenRegistrationComputer.get
            computer.compute(registered, wantRegister, wantExchange, wantUnregister, classGroupsCapacities, courseUnitsTokens, studentsTokens)
          }
        )
      }
  }

}
