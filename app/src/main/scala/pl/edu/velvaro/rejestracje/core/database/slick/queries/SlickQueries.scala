/*
 * Mixes six per-area query traits into Queries; whatever class finally mixes in this trait must
 * also be a DatabaseBase, DatabaseProfile, ColumnTypes and Tables, as the self-type requires.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.queries

import pl.edu.velvaro.rejestracje.core.database.queries._
import pl.edu.velvaro.rejestracje.core.database.slick.{DatabaseBase, DatabaseProfile, Tables}
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes

/**
 * Stacks the per-area Slick query traits into one Queries implementation.
 */
trait SlickQueries
    extends Queries
    with SlickCoursesQueries
    with SlickExamsQueries
    with SlickOtherQueries
    with SlickRegistrationsQueries
    with SlickStudentsQueries
    with SlickStudentToken {
  this: DatabaseBase with DatabaseProfile with ColumnTypes with Tables =>
}
