package pl.edu.velvaro.rejestracje.core.database.slick.columntypes

import pl.edu.velvaro.rejestracje.core.database.slick.DatabaseProfile

/**
 * Every column mapping the tables and queries need, in one self-type.
 */
trait ColumnTypes
  extends EnumeratedColumnTypes
  with OtherColumnTypes {
  this: DatabaseProfile =>
}
