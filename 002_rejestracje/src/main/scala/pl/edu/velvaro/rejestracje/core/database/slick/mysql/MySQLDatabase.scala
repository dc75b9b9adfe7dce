package pl.edu.velvaro.rejestracje.core.database.slick.mysql

import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.slick.{
  DatabaseBase, DatabaseProfile, Tables
}
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.queries.SlickQueries
/**
 * All behaviour comes from the mixed-in traits; where members clash, later traits override earlier
 * ones.
 */
class MySQLDatabase
  extends Database
  with ColumnTypes with DatabaseBase with DatabaseProfile
  with SlickQueries with Tables {
}
