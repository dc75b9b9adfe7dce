// Stand-in for phantom's connectors (com.websudos.phantom.connectors, phantom 1.x), not served any
// more: a keyspace is only a name; its tables live in this process (see com.websudos.phantom.dsl).
package com.websudos.phantom.connectors

case class KeySpace(name: String)

/** Gives a table's queries the keyspace they run in. */
trait RootConnector {
  implicit def space: KeySpace
}
