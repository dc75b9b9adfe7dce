/*
 * Declares one compute contract that takes current exam placements, requested and exchange
 * placements, users to unregister and per-group, per-slot capacities, and returns three result
 * sets, logging through an implicit Akka adapter.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute.exam

import akka.event.LoggingAdapter
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamGroupNo, ExamSlotNo, UserId}

trait ExamRegistrationComputer {
  /**
   * Requests are per-user sequences of (group, slot); the middle result pairs each user with two
   * such placements.
   */
  def compute(registered: Map[UserId, (ExamGroupNo, ExamSlotNo)],
    wantRegister: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
    wantExchange: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
    wantUnregister: Set[UserId],
    capacities: Map[ExamGroupNo, Map[ExamSlotNo, Int]])(implicit log: LoggingAdapter):
  (Set[(UserId, ExamGroupNo, ExamSlotNo)],
    Set[(UserId, (ExamGroupNo, ExamSlotNo), (ExamGroupNo, ExamSlotNo))],
    Set[(UserId, ExamGroupNo, ExamSlotNo)])
}
