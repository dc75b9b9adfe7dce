/*
 * Tracks which objects each cluster address holds, and picks an address for each new object.
 * Depending on the configured prefer-mode, it uses the caller's preferred address or falls back to
 * the least-loaded one. Addresses must be registered with addAddress before deploy is called, or
 * deploy throws.
 */
package pl.edu.velvaro.rejestracje.core.cluster

import akka.actor.Address
import com.typesafe.config.Config
import pl.edu.velvaro.rejestracje.core.cluster.Deployer.PreferMode
import pl.edu.velvaro.rejestracje.core.utils.Utils._
import scala.util.Try

object Deployer {
  sealed trait PreferMode
  object PreferMode {
    case object Auto extends PreferMode
    case object Always extends PreferMode
    case object Never extends PreferMode

    def apply(name: String) = name match {
      case "auto" => Auto
      case "always" => Always
      case "never" => Never
      case _ => throw new IllegalArgumentException(s"Unknown mode: $name")
    }
  }
}

class Deployer[T](config: Config) {
  protected val preferMode = PreferMode(config.getString("prefer-mode"))
  protected val preferThreshold = Try { config.getDouble("prefer-threshold") }.toOption
  // The threshold is only required in auto mode. Because max/min load is never below 1, a
  // threshold under 1 would always reject the preferred address.
  require(preferMode != PreferMode.Auto || preferThreshold.exists(_ >= 1.0),
    "require: prefer-mode = auto => prefer-threshold >= 1")
  protected var objects = Map.empty[Address, Set[T]]

  def addAddress(address: Address, objectsIds: Set[T]) {
    objects += address -> objectsIds
  }

  def removeAddress(address: Address) {
    objects -= address
  }

  def deploy(objectId: T, prefer: Option[Address] = None): Address = {
    if (objects.isEmpty)
      throw new IllegalStateException("No addresses to choose from")

    (preferMode, prefer) match {
      // With loads of 4 and 2, the ratio is 2.0. A threshold of 1.5 then falls through to the
      // least-loaded choice below.
      case (PreferMode.Auto, Some(addr)) if (objects contains addr) && isUnderPreferThreshold =>
        objects += addr -> (objects(addr) + objectId)
        addr
      case (PreferMode.Always, Some(addr)) if objects contains addr =>
        objects += addr -> (objects(addr) + objectId)
        addr
      case _ =>
        // On a tie, minBy returns the first minimal entry in the map's iteration order.
        val address = objects.minBy(_._2.size)._1
        objects += address -> (objects(address) + objectId)
        address
    }
  }

  def undeploy(objectId: T) {
    objects = objects.transformValues(_ - objectId)
  }

  // ratio between the busiest and the least busy address must stay within the threshold
  protected def isUnderPreferThreshold = {
    val max = objects.map(_._2.size).max
    val min = objects.map(_._2.size).min
    // If some address holds nothing, min is 0 and the ratio is Infinity or NaN, so the check
    // fails. The get is reached only in auto mode, where the require guarantees a threshold.
    max.toDouble / min <= preferThreshold.get
  }
}
