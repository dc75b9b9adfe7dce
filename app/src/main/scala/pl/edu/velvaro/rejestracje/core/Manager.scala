/*
 * Defines the command protocol for managing the system: each command fixes its reply type through
 * the Out parameter and carries a name string. The commands fetch the config, collect per-node
 * cluster statistics, restart, reset with a given config, and set an optional current time.
 */
package pl.edu.velvaro.rejestracje.core

import com.github.nscala_time.time.Imports._
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._

object Manager {
  /**
   * Because Out is covariant, a Command[Config] or Command[Ack] can be passed wherever a
   * Command[Any] is expected.
   */
  sealed trait Command[+Out] {
    def name: String
  }

  case object GetConfigCommand extends Command[Config] {
    override val name = "GetConfig"
  }

  case class ClusterStats(nodes: Map[String, NodeStats])
  /**
   * The exam and token sets are Options, but students and channels are always present.
   */
  case class NodeStats(
    exams: Option[Set[ExamId]],
    tokens: Option[Set[RegistrationId]],
    students: Set[UserId],
    channels: Map[String, Set[Int]]
  )

  case object GetClusterStatsCommand extends Command[ClusterStats] {
    override val name = "GetClusterStats"
  }

  case object RestartCommand extends Command[Ack] {
    override val name = "Restart"
  }

  case class ResetCommand(config: Config) extends Command[Ack] {
    override val name = "Reset"
  }
}

object TimeManager {
  import Manager._

  case class SetNowCommand(now: Option[DateTime]) extends Command[Common.Ack] { val name = "SetNow" }
}
