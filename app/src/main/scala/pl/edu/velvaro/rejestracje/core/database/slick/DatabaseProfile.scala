/*
 * Holds the Slick JDBC profile chosen by whichever class implements this trait.
 */
package pl.edu.velvaro.rejestracje.core.database.slick

import slick.driver.JdbcProfile

trait DatabaseProfile {
  val profile: JdbcProfile
}
