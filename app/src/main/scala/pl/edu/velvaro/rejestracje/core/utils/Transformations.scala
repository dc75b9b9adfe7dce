/*
 * Regroups flat tuple sequences into two-level nested maps, keyed first by the leading element and
 * then by the second.
 */
package pl.edu.velvaro.rejestracje.core.utils

import pl.edu.velvaro.rejestracje.core.utils.Utils._

object Transformations {
  def tuplesTo2MapOfGroups[A1, A2, A3, A4, A5, A6](arg: Seq[Tuple6[A1, A2, A3, A4, A5, A6]]):
  Map[A1, Map[A2, Set[Tuple4[A3, A4, A5, A6]]]] = {
    arg.groupBy(_._1).transformValues(xs =>
      xs.groupBy(_._2).transformValues(ys =>
        ys.map {
          // Identical remaining 4-tuples within one group collapse into a single set entry.
          case (_, _, a3, a4, a5, a6) => (a3, a4, a5, a6)
        }.toSet))
  }

  def tuplesTo2Map[A, B, C](arg: Seq[Tuple2[Tuple2[A, B], C]]):
  Map[A, Map[B, C]] =
    arg.groupBy(_._1._1).mapValues(_.map {
      // If a second key repeats under the same first key, toMap keeps the later pair's value.
      case ((_, b), c) => b -> c
    }.toMap)
}
