/*
 * Supplies implicit JSON formats for node and cluster statistics, used by mixing in the trait or
 * importing the object.
 */
package pl.edu.velvaro.rejestracje.api.service.admin

import pl.edu.velvaro.rejestracje.api.service.CommonJsonFormats
import pl.edu.velvaro.rejestracje.core.Manager._

trait JsonFormats extends CommonJsonFormats {
  /**
   * The arity must match the number of constructor fields, here four for NodeStats.
   */
  implicit val mNodeStatsFormat = jsonFormat4(NodeStats)
  implicit val mClusterStatsFormat = jsonFormat1(ClusterStats)
}

object JsonFormats extends JsonFormats
