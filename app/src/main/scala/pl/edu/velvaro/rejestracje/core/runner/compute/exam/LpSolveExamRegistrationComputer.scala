/*
 * Fixes LPExamRegistrationComputer's solver argument to a new LpSolveSolver, so construction needs
 * no arguments.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute.exam

import pl.edu.velvaro.rejestracje.core.runner.compute.LpSolveSolver

class LpSolveExamRegistrationComputer extends LPExamRegistrationComputer(new LpSolveSolver)
