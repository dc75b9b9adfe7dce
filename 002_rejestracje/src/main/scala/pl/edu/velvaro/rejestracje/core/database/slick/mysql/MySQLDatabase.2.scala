package pl.edu.velvaro.rejestracje.core.database.slick.mysql

import scala.concurrent.ExecutionContext

import com.timgroup.statsd.StatsDClient
import slick.driver.{JdbcProfile, MySQLDriver}

import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.slick.{DatabaseBase, DatabaseProfile, Tables}
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.queries.SlickQueries

/**
 * Binds the mixed-in Slick tables, column types and queries to the MySQL driver.
 */
class MySQLDatabase(executionContext: ExecutionContext,
                    statsd: StatsDClient)
  extends Database
  with ColumnTypes
  with DatabaseBase
  with DatabaseProfile
  with SlickQueries
  with Tables {

  /**
   * Lazy because mixed-in traits initialize before this class body, so a plain val would still be
   * null if they read it then.
   */
  lazy val profile: JdbcProfile = MySQLDriver.profile
  import profile.api._

  /** Connection settings come from the "registrations.mysqldb" config entry. */
  val db = profile.api.Database.forConfig("registrations.mysqldb")
}
