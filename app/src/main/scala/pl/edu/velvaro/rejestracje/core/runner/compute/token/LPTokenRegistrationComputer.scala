package pl.edu.velvaro.rejestracje.core.runner.compute.token

import akka.event.LoggingAdapter
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ClassGroupNo, CourseUnitId, TokenTypeId, UserId}
import pl.edu.velvaro.rejestracje.core.runner.compute.LPSolver

/**
 * The lottery as a 0/1 program: one column per class group a student may end up in, kept
 * registrations included. Unregistrations are always granted and free their seats and tokens for the
 * same computation. A kept registration and the group it is exchanged into cost the tokens of their
 * course unit.
 */
class LPTokenRegistrationComputer(solver: LPSolver) extends TokenRegistrationComputer {
  type Group = (CourseUnitId, ClassGroupNo)

  // current is the kept registration the column starts from; None for a new registration.
  case class Column(userId: UserId, current: Option[Group], target: Group, weight: Int) {
    def stays = current.contains(target)
  }

  override def compute(registered: Map[UserId, Map[CourseUnitId, ClassGroupNo]],
    wantRegister: Map[UserId, Map[CourseUnitId, Seq[ClassGroupNo]]],
    wantExchange: Map[UserId, Seq[(CourseUnitId, (CourseUnitId, ClassGroupNo))]],
    wantUnregister: Map[UserId, Set[CourseUnitId]],
    classGroupsCapacities: Map[CourseUnitId, Map[ClassGroupNo, Int]],
    courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)],
    studentsTokens: Map[UserId, Map[TokenTypeId, Int]])(implicit log: LoggingAdapter):
  (Set[(UserId, CourseUnitId, ClassGroupNo)],
    Set[(UserId, (CourseUnitId, ClassGroupNo), (CourseUnitId, ClassGroupNo))],
    Set[(UserId, CourseUnitId, ClassGroupNo)]) = {
    val (unregistered, kept) = (for {
      (userId, groups) <- registered.toSeq
      group <- groups
    } yield (userId, group)).partition { case (userId, (courseUnitId, _)) =>
      wantUnregister.getOrElse(userId, Set.empty).contains(courseUnitId)
    }

    // Wishes weigh from longest + 1 down to 2 along each list; staying weighs 1, so an exchange
    // beats staying and the earlier wish beats the later.
    val longest = (wantRegister.values.flatMap(_.values) ++ wantExchange.values).map(_.size).foldLeft(0)(_ max _)
    def wishes(userId: UserId, current: Option[Group], groups: Seq[Group]) =
      groups.zipWithIndex.map { case (group, i) => Column(userId, current, group, longest + 1 - i) }

    val columns = (
      kept.flatMap { case (userId, group @ (courseUnitId, _)) =>
        Column(userId, Some(group), group, 1) +: wishes(userId, Some(group),
          wantExchange.getOrElse(userId, Nil).collect { case (`courseUnitId`, target) => target })
      } ++ wantRegister.toSeq.flatMap { case (userId, courseUnits) =>
        courseUnits.toSeq.flatMap { case (courseUnitId, groups) => wishes(userId, None, groups.map(courseUnitId -> _)) }
      }
    ).zipWithIndex
    def ones(cs: Seq[(Column, Int)]) = cs.map(_._2 -> 1).toMap

    // A kept registration stays or becomes one exchange, never nothing.
    val keptRows = columns.filter(_._1.current.isDefined).groupBy(c => (c._1.userId, c._1.current)).values.toSeq
      .map(cs => ((1, Some(1)), ones(cs)))
    // At most one class group per course unit per student.
    val courseUnitRows = columns.groupBy(c => (c._1.userId, c._1.target._1)).values.toSeq
      .map(cs => ((0, Some(1)), ones(cs)))
    // A group holds its capacity, or the kept registrations already there if they are more.
    val groupRows = columns.groupBy(_._1.target).toSeq.map { case ((courseUnitId, classGroupNo), cs) =>
      val capacity = classGroupsCapacities.get(courseUnitId).flatMap(_.get(classGroupNo)).getOrElse(0)
      ((0, Some(capacity max cs.count(_._1.stays))), ones(cs))
    }
    // A student spends at most the tokens of each type given, or what the kept registrations cost.
    val budgetRows = columns.flatMap { case (c, i) =>
      courseUnitsTokens.get(c.target._1).map { case (tokenTypeId, cost) => (c.userId, tokenTypeId, c, i, cost) }
    }.groupBy(t => (t._1, t._2)).toSeq.map { case ((userId, tokenTypeId), cs) =>
      val budget = studentsTokens.getOrElse(userId, Map.empty).getOrElse(tokenTypeId, 0)
      ((0, Some(budget max cs.collect { case (_, _, c, _, cost) if c.stays => cost }.sum)),
        cs.map { case (_, _, _, i, cost) => i -> cost }.toMap)
    }

    val chosen = if (columns.isEmpty) Nil else {
      val solution = solver.solve(columns.map { case (c, i) => i -> c.weight }.toMap,
        keptRows ++ courseUnitRows ++ groupRows ++ budgetRows)
      columns.collect { case (c, i) if solution(i) == 1 => c }
    }
    (chosen.collect { case Column(userId, None, (courseUnitId, classGroupNo), _) => (userId, courseUnitId, classGroupNo) }.toSet,
      chosen.collect { case c @ Column(userId, Some(from), to, _) if !c.stays => (userId, from, to) }.toSet,
      unregistered.map { case (userId, (courseUnitId, classGroupNo)) => (userId, courseUnitId, classGroupNo) }.toSet)
  }
}
