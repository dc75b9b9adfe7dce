package pl.edu.velvaro.rejestracje.core.exchange

import pl.edu.velvaro.rejestracje.core.Common.ClassGroupKey
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.UserId

import scala.collection.mutable

// exchangesTo is keyed by the target group, exchangesFrom by the source group
case class Exchange(exchangesTo: Map[ClassGroupKey, Set[(UserId, ClassGroupKey)]],
                    exchangesFrom: Map[ClassGroupKey, Set[(UserId, ClassGroupKey)]]) {

  /**
   * Same shape as the dfs Path element: (user, (from, to)).
   */
  type UserEdge = (UserId, (ClassGroupKey, ClassGroupKey))

  def add(userId: UserId, sourceGroupKey: ClassGroupKey, targetGroupKey: ClassGroupKey): Exchange = {
    // Both maps change together so each request can be found from either of its groups.
    copy(
      exchangesTo = Exchange.add(exchangesTo, (targetGroupKey, (userId, sourceGroupKey))),
      exchangesFrom = Exchange.add(exchangesFrom, (sourceGroupKey, (userId, targetGroupKey)))
    )
  }

  def remove(userId: UserId, sourceGroupKey: ClassGroupKey, targetGroupKey: ClassGroupKey): Exchange = {
    copy(
      exchangesTo = Exchange.remove(exchangesTo, (targetGroupKey, (userId, sourceGroupKey))),
      exchangesFrom = Exchange.remove(exchangesFrom, (sourceGroupKey, (userId, targetGroupKey)))
    )
  }

  /**
   * Drops every entry of userId under these two keys, whatever the other group is. Entries under
   * other keys stay.
   */
  def removeAll(userId: UserId, sourceGroupKey: ClassGroupKey, targetGroupKey: ClassGroupKey): Exchange = {
    copy(
      exchangesTo = Exchange.removeAll(exchangesTo, targetGroupKey, _._1 == userId),
      exchangesFrom = Exchange.removeAll(exchangesFrom, sourceGroupKey, _._1 == userId)
    )
  }

  /**
   * In exchangesTo, edges run from a user's target group to their source group. Returns None when
   * the start is not reached again.
   */
  def getCycle(start: ClassGroupKey): Option[List[UserEdge]] = Exchange.dfs(start, exchangesTo)
}

object Exchange {

  private def add[A, B](m: Map[A, Set[B]], p: (A, B)) = {
    val v = m.getOrElse(p._1, Set.empty)
    m + (p._1 -> (v + p._2))
  }

  private def remove[A, B](m: Map[A, Set[B]], p: (A, B)) = {
    val v = m.getOrElse(p._1, Set.empty) - p._2
    // An emptied set stays under its key; the key is not removed.
    m + (p._1 -> v)
  }

  private def removeAll[A, B](m: Map[A, Set[B]], k: A, pred: (B) => Boolean) = {
    val v = m.getOrElse(k, Set.empty).filterNot(pred)
    m + (k -> v)
  }

  // Very simple dfs implementation, works in O(V + E)
  // If it finds a cycle through start, it returns the path forming that cycle
  // Otherwise, returns None
  def dfs[V, E](start: V, graph: Map[V, Set[(E, V)]]): Option[List[(E, (V, V))]] = {
    type Path = List[(E, (V, V))] // Format: (label, (from, to))
    type Predecessors = Map[V, Option[(E, V)]]
    type ToVisit = List[((E, V), V)]

    def getLonger[A](path1: Option[List[A]], path2: Option[List[A]]): Option[List[A]] = {
      (path1, path2) match {
        case (None, sth) => sth
        case (sth, None) => sth
        case (Some(l1), Some(l2)) => Some(if (l1.length > l2.length) l1 else l2)
      }
    }

    // Predecessor-based search helpers, not used by dfs
    def getPath(v: V, g: Predecessors): List[(Option[E], V)] = {
      if (g.contains(v)) {
        if (g(v).isEmpty) List((None, v))
        else (g(v).map(_._1), v) :: getPath(g(v).get._2, g)
      } else Nil
    }

    def visitNode(current: V, previous: Option[(E, V)], toVisit: ToVisit, visited: Predecessors): List[(Option[E], V)] = {
      if (!visited.contains(current)) {
        graph(current).toList.map((_, current)) ::: toVisit match {
          case Nil => Nil
          case ((e, node), pred) :: rest => visitNode(node, Some((e, pred)), rest, visited + (current -> previous))
        }
      } else if (current == start) {
        getPath(previous.get._2, visited)
      } else {
        Nil
      }
    }

    def simpleVisit(current: V, path: Path, visited: mutable.Set[V]): Option[Path] = {
      if (!visited.contains(current)) {
        visited += current
        val edges = graph.getOrElse(current, Set.empty)
        // Every outgoing edge is explored, even after one branch returns a path. The shared
        // visited set makes later branches stop at nodes an earlier branch reached. Each new edge
        // is prepended, so a path's newest edge is at its head.
        val paths = for ((e, v) <- edges) yield simpleVisit(v, (e, (current, v)) :: path, visited)

        // Keeps the first Some in the iteration order of the Set of results, so that order decides
        // which path is returned.
        paths.foldLeft[Option[Path]](None) {
          case (None, None) => None
          case (None, x) => x
          case (x, _) => x
        }
      } else if (current == start) {
        // We have come back to the start, which means we have closed a cycle
        Some(path)
      } else {
        // Any other visited node closes no cycle through the start
        None
      }
    }

    simpleVisit(start, List.empty, mutable.Set.empty)
  }
}
