/*
 * Ties the generic stats worker, given the name "token", to a single token registration: clearing,
 * collecting and loading stats each go through DataStorage keyed by this registration id. The
 * loaded stats are sent back as one TokenRegistrationStats message.
 */
package pl.edu.velvaro.rejestracje.core.runner.token

import akka.actor.ActorRef
import com.timgroup.statsd.StatsDClient
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData.{CourseUnitRegistrationStats, TokenRegistrationStats}
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.RegistrationId
import pl.edu.velvaro.rejestracje.core.runner.RegistrationStatsWorker
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues
import scala.concurrent.{ ExecutionContext, Future }

class TokenRegistrationStatsWorker(
    registrationId: RegistrationId,
    dataStorage: DataStorage,
    statsd: StatsDClient
) extends RegistrationStatsWorker("token", dataStorage, statsd) {
  /**
   * Clearing and collecting both act only on this worker's registration.
   */
  override def doClearStats(): Future[Ack] =
    dataStorage.clearTokenRegistrationStats(registrationId)
  override def doCollectStats(): Future[Ack] =
    dataStorage.collectTokenRegistrationStats(registrationId)
  override def sendStats(sender: ActorRef)(implicit executionContext: ExecutionContext): Unit =
    // Replies to the given actor rather than sender(), since this may run on another thread.
    for (stats <- dataStorage.loadTokenRegistrationStats(registrationId))
      // Each value of the loaded map is wrapped in CourseUnitRegistrationStats before the map is
      // sent. If the load future fails, the foreach never runs and no reply is sent.
      sender ! TokenRegistrationStats(stats.transformValues(CourseUnitRegistrationStats))
}
