/*
 * Defines the closed set of token-based requests a student can make within a registration:
 * register, exchange and unregister, each paired with an abandon request that withdraws it. Every
 * variant exposes a single classGroupKey, and the exchange variants map it to their source group.
 */
package pl.edu.velvaro.rejestracje.core.student.action.token

import pl.edu.velvaro.rejestracje.core.Common.{ClassGroupKey, CourseLink}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.RegistrationId
import pl.edu.velvaro.rejestracje.core.student.action.RegistrationAction

/**
 * Being sealed, all variants live in this file, so pattern matches over them are checked for
 * exhaustiveness.
 */
sealed trait TokenRegistrationAction extends RegistrationAction {
	/**
	 * Derived from the runtime class, so each case class reports its own simple name rather than
	 * the trait's.
	 */
	val name: String = getClass.getSimpleName
	val classGroupKey: ClassGroupKey
	val registrationId: RegistrationId
}
// OPT give name more meaningfull
object TokenRegistrationAction {
	case class WantRegister(
		registrationId: RegistrationId,
		classGroupKey: ClassGroupKey,
		priority: Int,
		courseLink: Option[CourseLink]
	) extends TokenRegistrationAction

	case class AbandonRegister(
		registrationId: RegistrationId,
		classGroupKey: ClassGroupKey
	) extends TokenRegistrationAction

	case class WantExchange(
		registrationId: RegistrationId,
		sourceClassGroupKey: ClassGroupKey,
		targetClassGroupKey: ClassGroupKey,
		priority: Int
	) extends TokenRegistrationAction {
		/**
		 * The group being left fills the shared classGroupKey, so generic code keyed on it never
		 * sees the target group.
		 */
		val classGroupKey: ClassGroupKey = sourceClassGroupKey
	}

	case class AbandonExchange(
		registrationId: RegistrationId,
		sourceClassGroupKey: ClassGroupKey,
		targetClassGroupKey: ClassGroupKey
	) extends TokenRegistrationAction {
		val classGroupKey: ClassGroupKey = sourceClassGroupKey
	}

	case class WantUnregister(
		registrationId: RegistrationId,
		classGroupKey: ClassGroupKey
	) extends TokenRegistrationAction

	case class AbandonUnregister(
		registrationId: RegistrationId,
		classGroupKey: ClassGroupKey
	) extends TokenRegistrationAction
}
