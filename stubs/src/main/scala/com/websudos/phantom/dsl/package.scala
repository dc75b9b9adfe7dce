// Stand-in for the phantom DSL (com.websudos.phantom.dsl, phantom 1.x): the names it exports from
// the driver and the connectors. See CassandraTable.scala.
package com.websudos.phantom

package object dsl {
  type Row = com.datastax.driver.core.Row
  type ResultSet = com.datastax.driver.core.ResultSet
  type RootConnector = connectors.RootConnector
}
