/*
 * Solves an integer maximization problem with lp_solve. solve shifts every column key up by one
 * for lp_solve, builds the model row by row from the objective and the bounded rows, and marks
 * each objective column as binary or integer. It then solves and reads the variables back under
 * the caller's keys. The companion prints the library version once and supplies a listener that
 * buffers lp_solve's log text, which goes to the debug log after every solve, successful or not.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute

import lpsolve._

import akka.event.LoggingAdapter

object LpSolveSolver {
  println(s"lp_solve version is ${LpSolve.lpSolveVersion.getMajorversion}.${LpSolve.lpSolveVersion.getMinorversion}.${LpSolve.lpSolveVersion.getRelease}.${LpSolve.lpSolveVersion.getBuild}")

  /**
   * Collects each message lp_solve sends to the log callback, in order, for solve to write out
   * later.
   */
  class TerminalListener extends LogListener {
    var buffer = Seq[String]()

    override def logfunc(lpSolve: LpSolve, o: Any, str: String) = {
      buffer :+= str
    }
  }
}

class LpSolveSolver extends LPSolver {
  import LpSolveSolver._

  // forces the companion to initialize, which prints the lp_solve version
  LpSolveSolver

  override def solve(obj: Map[Int, Int], rows: Seq[((Int, Option[Int]), Map[Int, Int])])(implicit log: LoggingAdapter): Map[Int, Int] = {
    // lpsolve counts columns from 1
    val modelObj = obj.map { case (k, v) => (k + 1, v) }
    val modelRows = rows.map { case (bounds, row) =>
      (bounds, row.map { case (k, v) => (k + 1, v) })
    }

    // Highest shifted key in the objective or any row; an empty objective, no rows or an empty row
    // makes max throw.
    val columnsCount = math.max(
      modelObj.keys.max,
      modelRows.map(_._2.keys.max).max
    )
    val rowsCount = 0

    // Starts with no rows; add-row mode appends every constraint after this.
    val problem = LpSolve.makeLp(rowsCount, columnsCount)
    val terminal = new TerminalListener()
    problem.putLogfunc(terminal, null)
    problem.setOutputfile("") // fuck off, I'm talking to the callback

    problem.setAddRowmode(true)

    val (columns, values) = modelObj.unzip
    problem.setObjFnex(
      modelObj.size,
      values.map(_.toDouble).toArray,
      columns.toArray
    )

    for (((lowerLimit, upperLimitOption), row) <- modelRows) {
      val (rowColumns, rowValues) = row.unzip
      val howManyNonZeroColumns = rowColumns.size

      // Equal bounds give one equality row, e.g. (3, Some(3)) means sum = 3; (1, Some(4)) gives
      // two rows, sum >= 1 and sum <= 4; (2, None) gives only sum >= 2.
      if (upperLimitOption.contains(lowerLimit)) {
        problem.addConstraintex(
          howManyNonZeroColumns,
          rowValues.map(_.toDouble).toArray,
          rowColumns.toArray,
          LpSolve.EQ,
          lowerLimit.toDouble
        )
      } else {
        problem.addConstraintex(
          howManyNonZeroColumns,
          rowValues.map(_.toDouble).toArray,
          rowColumns.toArray,
          LpSolve.GE,
          lowerLimit.toDouble
        )

        for (upperLimit <- upperLimitOption) {
          problem.addConstraintex(
            howManyNonZeroColumns,
            rowValues.map(_.toDouble).toArray,
            rowColumns.toArray,
            LpSolve.LE,
            upperLimit.toDouble
          )
        }
      }
    }

    problem.setAddRowmode(false)

    problem.setMaxim() // maximize objective function

    // columns are integers, with their bounds specified
    for ((column, value) <- modelObj) {
      // Positive objective weights make the column 0/1; the others only have to be integers.
      if (value > 0)
        problem.setBinary(column, true)
      else
        problem.setInt(column, true)
    }

    try {
      val resultCode = problem.solve()
      // Only OPTIMAL is accepted; suboptimal or infeasible results throw.
      if (resultCode != LpSolve.OPTIMAL)
        throw new Exception(s"Failed to find solution, lp_solve error code is $resultCode")

      // Index i holds lp_solve column i + 1, so it maps back to the caller's key i; for example
      // key 0 became column 1 and is read from tab(0).
      val tab = new Array[Double](columnsCount)
      problem.getVariables(tab)
      tab.map(_.toInt)
        .zipWithIndex
        .map { case (v, i) => (i, v) }
        .toMap
    } finally {
      // Frees the native model even when solve throws.
      problem.deleteLp()
      log.debug(terminal.buffer.mkString.stripLineEnd)
    }
  }
}
