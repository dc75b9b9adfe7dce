package pl.edu.velvaro.rejestracje.core.runner.compute.exam

import akka.event.LoggingAdapter
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamGroupNo, ExamSlotNo, UserId}
import pl.edu.velvaro.rejestracje.core.runner.compute.LPSolver

/**
 * The lottery as a 0/1 program: one column per seat a student may end up in, a kept registration
 * included. Unregistrations are always granted and their seats are free for the others.
 */
class LPExamRegistrationComputer(solver: LPSolver) extends ExamRegistrationComputer {
  type Seat = (ExamGroupNo, ExamSlotNo)

  // current is the kept registration the column starts from; None for a new registration.
  case class Column(userId: UserId, current: Option[Seat], target: Seat, weight: Int) {
    def stays = current.contains(target)
  }

  override def compute(registered: Map[UserId, (ExamGroupNo, ExamSlotNo)],
    wantRegister: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
    wantExchange: Map[UserId, Seq[(ExamGroupNo, ExamSlotNo)]],
    wantUnregister: Set[UserId],
    capacities: Map[ExamGroupNo, Map[ExamSlotNo, Int]])(implicit log: LoggingAdapter):
  (Set[(UserId, ExamGroupNo, ExamSlotNo)],
    Set[(UserId, (ExamGroupNo, ExamSlotNo), (ExamGroupNo, ExamSlotNo))],
    Set[(UserId, ExamGroupNo, ExamSlotNo)]) = {
    val kept = registered -- wantUnregister

    // Wishes weigh from longest + 1 down to 2 along each list; staying weighs 1, so an exchange
    // beats staying and the earlier wish beats the later.
    val longest = (wantRegister.values ++ wantExchange.values).map(_.size).foldLeft(0)(_ max _)
    def wishes(userId: UserId, current: Option[Seat], seats: Seq[Seat]) =
      seats.zipWithIndex.map { case (seat, i) => Column(userId, current, seat, longest + 1 - i) }

    val columns = (
      kept.toSeq.flatMap { case (userId, seat) =>
        Column(userId, Some(seat), seat, 1) +: wishes(userId, Some(seat), wantExchange.getOrElse(userId, Nil))
      } ++ (wantRegister -- kept.keys).toSeq.flatMap { case (userId, seats) => wishes(userId, None, seats) }
    ).zipWithIndex

    // A kept registration stays or becomes one exchange, never nothing; others get at most one seat.
    val studentRows = columns.groupBy(_._1.userId).toSeq.map { case (userId, cs) =>
      ((if (kept.contains(userId)) 1 else 0, Some(1)), cs.map(_._2 -> 1).toMap)
    }
    // A seat holds its capacity, or the kept registrations already there if they are more.
    val seatRows = columns.groupBy(_._1.target).toSeq.map { case ((group, slot), cs) =>
      val capacity = capacities.get(group).flatMap(_.get(slot)).getOrElse(0)
      ((0, Some(capacity max cs.count(_._1.stays))), cs.map(_._2 -> 1).toMap)
    }

    val chosen = if (columns.isEmpty) Nil else {
      val solution = solver.solve(columns.map { case (c, i) => i -> c.weight }.toMap, studentRows ++ seatRows)
      columns.collect { case (c, i) if solution(i) == 1 => c }
    }
    (chosen.collect { case Column(userId, None, (group, slot), _) => (userId, group, slot) }.toSet,
      chosen.collect { case c @ Column(userId, Some(from), to, _) if !c.stays => (userId, from, to) }.toSet,
      registered.filterKeys(wantUnregister).map { case (userId, (group, slot)) => (userId, group, slot) }.toSet)
  }
}
