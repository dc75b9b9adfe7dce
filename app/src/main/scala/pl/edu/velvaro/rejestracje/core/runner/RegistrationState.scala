package pl.edu.velvaro.rejestracje.core.runner

/**
 * Phase of an exam or token registration, as its runner moves it through micro rounds.
 */
sealed trait RegistrationState

object RegistrationState {
  case object UndefinedRegistration extends RegistrationState
  case object PendingRegistration extends RegistrationState
  case object MicroRound extends RegistrationState
  case object MicroBreak extends RegistrationState
  case object SuspendedRegistration extends RegistrationState
  case object FinishedRegistration extends RegistrationState
}
