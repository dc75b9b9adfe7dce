package pl.edu.velvaro.rejestracje.core

import com.github.nscala_time.time.Imports._

object TimeManager {
  import Manager._

  /**
   * Answered with a Common.Ack; now is an Option and may be absent.
   */
  case class SetNowCommand(now: Option[DateTime]) extends Command[Common.Ack] { val name = "SetNow" }
}
