/*
 * Message types that carry either a set of slave node addresses or one master address.
 */
package pl.edu.velvaro.rejestracje.core.cluster

import akka.actor.Address

object ClusterManager {
  case class SlaveAddresses(addresses: Set[Address])
  case class MasterAddress(address: Address)
}
