/*
 * Bundles a Slick database handle, an implicit execution context and a hook wrapping named
 * futures.
 */
package pl.edu.velvaro.rejestracje.core.database.slick

import slick.jdbc.JdbcBackend.Database
import scala.concurrent.{ ExecutionContext, Future }

trait DatabaseBase {
  val db: Database
  implicit val executionContext: ExecutionContext

  def logIt[T](name: String)(future: Future[T]): Future[T]
}
