package pl.edu.velvaro.rejestracje.core.database.slick.mysql

import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.slick.columntypes.ColumnTypes
import pl.edu.velvaro.rejestracje.core.database.slick.queries.SlickQueries
import pl.edu.velvaro.rejestracje.core.database.slick.{DatabaseBase, DatabaseProfile, Tables}

/**
 * Declares no members of its own; with clashing members, later traits in this list override
 * earlier ones.
 */
class MySQLDatabase extends Database
  with ColumnTypes
  with DatabaseBase
  with DatabaseProfile
  with SlickQueries
  with Tables
