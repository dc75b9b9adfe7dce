/*
 * Binds the linear-programming token registration computer to the LpSolve solver backend.
 */
package pl.edu.velvaro.rejestracje.core.runner.compute.token

import pl.edu.velvaro.rejestracje.core.runner.compute.LpSolveSolver

class LpSolveTokenRegistrationComputer extends LPTokenRegistrationComputer(new LpSolveSolver)
