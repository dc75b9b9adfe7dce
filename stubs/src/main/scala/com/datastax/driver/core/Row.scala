// Stand-in for the DataStax Java driver for Cassandra (com.datastax.driver.core), gone with the
// phantom DSL it came with: only the Row and ResultSet that the in-memory phantom stand-in
// (com.websudos.phantom.dsl) hands out.
package com.datastax.driver.core

/** One stored row: its values by column name; a column never written is absent. */
final class Row(val values: Map[String, Any])

/** What a finished write gives; it carries nothing. */
final class ResultSet
