/*
 * Defines a closed set of exam registration actions: register, exchange and unregister, each with
 * a matching abandon action. Each action exposes its exam id.
 */
package pl.edu.velvaro.rejestracje.core.student.action.exam

import pl.edu.velvaro.rejestracje.core.Common.ExamSlotKey
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.student.action.RegistrationAction

sealed trait ExamRegistrationAction extends RegistrationAction {
  /**
   * Evaluated in the trait body, so getClass sees the concrete case class: a WantRegister value is
   * named WantRegister.
   */
  val name: String = getClass.getSimpleName
  val examId: ExamId
}

object ExamRegistrationAction {
  case class WantRegister(examSlotKey: ExamSlotKey, priority: Int)
  extends ExamRegistrationAction {
    val examId: ExamId = examSlotKey.examId
  }
  case class AbandonRegister(examSlotKey: ExamSlotKey)
  extends ExamRegistrationAction {
    val examId: ExamId = examSlotKey.examId
  }

  case class WantExchange(examSlotKey: ExamSlotKey, priority: Int)
  extends ExamRegistrationAction {
    val examId: ExamId = examSlotKey.examId
  }
  case class AbandonExchange(examSlotKey: ExamSlotKey)
  extends ExamRegistrationAction {
    val examId: ExamId = examSlotKey.examId
  }

  /**
   * Unregister actions carry no slot, so examId is the constructor parameter itself rather than
   * taken from an ExamSlotKey.
   */
  case class WantUnregister(examId: ExamId) extends ExamRegistrationAction
  case class AbandonUnregister(examId: ExamId) extends ExamRegistrationAction
}
