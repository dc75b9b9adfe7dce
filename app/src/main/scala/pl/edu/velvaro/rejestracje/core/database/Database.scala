/*
 * Database gathers every query operation from Queries into one dependency type.
 */
package pl.edu.velvaro.rejestracje.core.database

import pl.edu.velvaro.rejestracje.core.database.queries.Queries

trait Database
  extends Queries
