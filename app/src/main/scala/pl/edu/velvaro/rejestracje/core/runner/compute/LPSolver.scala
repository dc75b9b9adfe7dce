/*
 * Interface for maximizing an objective over integer columns under bounded linear rows.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute

import akka.event.LoggingAdapter

trait LPSolver {
  def solve(obj: Map[Int, Int], rows: Seq[((Int, Option[Int]), Map[Int, Int])])(implicit log: LoggingAdapter): Map[Int, Int]
}
