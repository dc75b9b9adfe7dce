/*
 * Pairs a token registration action with the registration and user it targets, so it can travel as
 * a RegistrationAction.
 */
package pl.edu.velvaro.rejestracje.core.student.action.token

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.student.action.RegistrationAction

/**
 * As a case class, it gets value equality over all three fields.
 */
case class TokenDirectRegistrationAction(
  registrationId: RegistrationId,
  userId: UserId,
  action: TokenRegistrationAction
) extends RegistrationAction
