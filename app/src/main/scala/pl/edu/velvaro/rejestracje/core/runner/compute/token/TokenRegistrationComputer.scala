/*
 * Declares the compute contract for token-based class-group registration, which adds each course
 * unit's token type and amount and each student's per-type token balances to current placements,
 * requests, exchanges, unregistrations and group capacities.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute.token

import akka.event.LoggingAdapter
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ClassGroupNo, CourseUnitId, TokenTypeId, UserId}

trait TokenRegistrationComputer {
  /**
   * Unlike the exam contract, unregistration is a set of course units per user, and each exchange
   * pairs a course unit with a target (unit, group); results use (user, unit, group) triples.
   */
  def compute(registered: Map[UserId, Map[CourseUnitId, ClassGroupNo]],
    wantRegister: Map[UserId, Map[CourseUnitId, Seq[ClassGroupNo]]],
    wantExchange: Map[UserId, Seq[(CourseUnitId, (CourseUnitId, ClassGroupNo))]],
    wantUnregister: Map[UserId, Set[CourseUnitId]],
    classGroupsCapacities: Map[CourseUnitId, Map[ClassGroupNo, Int]],
    courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)],
    studentsTokens: Map[UserId, Map[TokenTypeId, Int]])(implicit log: LoggingAdapter):
  (Set[(UserId, CourseUnitId, ClassGroupNo)],
    Set[(UserId, (CourseUnitId, ClassGroupNo), (CourseUnitId, ClassGroupNo))],
    Set[(UserId, CourseUnitId, ClassGroupNo)])
}
