/*
 * Gives each HTTP-side layer of the cake a default implementation: the CAS connector reads the
 * config, the session manager wraps the data storage and the database, the user authenticator
 * wraps the session manager, and the service layer wires five route services into one Service.
 * Each trait's self-type names the layers it reads, so a class mixing it in must mix those in too.
 * Every value is a lazy val, built once on first use; a strict val could read a member of a layer
 * initialised later and see null.
 */
package pl.edu.velvaro.rejestracje.api.cake

import pl.edu.velvaro.rejestracje.api.cake.Layers._
import pl.edu.velvaro.rejestracje.api.cas.CasConnector
import pl.edu.velvaro.rejestracje.api.service.{Service, UserAuthenticator}
import pl.edu.velvaro.rejestracje.api.service.admin.AdminService
import pl.edu.velvaro.rejestracje.api.service.auth.AuthService
import pl.edu.velvaro.rejestracje.api.service.exams.ExamsService
import pl.edu.velvaro.rejestracje.api.service.notification.NotificationService
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensService
import pl.edu.velvaro.rejestracje.api.session.SessionManager
import pl.edu.velvaro.rejestracje.api.utils.ServiceAvailabilityMonitor
import pl.edu.velvaro.rejestracje.core.cake.Layers._

object Defaults {
  trait DefaultCasConnectorLayer extends CasConnectorLayer {
    this: ConfigLayer with ExecutionContextLayer =>
    lazy val casConnector: CasConnector = new CasConnector(config)
  }

  trait DefaultSessionManagerLayer extends SessionManagerLayer {
    this: DataStorageLayer with DatabaseLayer with ExecutionContextLayer =>
    lazy val sessionManager: SessionManager = new SessionManager(dataStorage, database)
  }

  trait DefaultUserAuthenticatorLayer extends UserAuthenticatorLayer {
    this: SessionManagerLayer with ExecutionContextLayer =>
    lazy val userAuthenticator: UserAuthenticator = new UserAuthenticator(sessionManager)
  }

  trait DefaultServiceLayer extends ServiceLayer {
    this: ManagerLayer with ChannelManagerLayer with CasConnectorLayer with SessionManagerLayer
      with UserAuthenticatorLayer with UsosApiClientLayer with DatabaseLayer with DataStorageLayer
      with ActorLookupLayer with ConfigLayer with SystemLayer with ExecutionContextLayer with StatsDClientLayer =>
    lazy val service: Service = {
      // One monitor is handed to both ExamsService and TokensService, so both read the same
      // availability state.
      val availabilityMonitor = new ServiceAvailabilityMonitor(manager, database, config)
      // The argument order matches the order in which Service concatenates the routes, so an
      // earlier service's route is tried first.
      new Service(
        new AuthService(manager, sessionManager, casConnector, userAuthenticator, usosApiClient, database, config),
        new NotificationService(manager, channelManager, userAuthenticator, usosApiClient, database, config),
        new ExamsService(manager, userAuthenticator, usosApiClient, database, dataStorage, config, actorLookup,
          availabilityMonitor),
        new TokensService(manager, userAuthenticator, usosApiClient, database, dataStorage, config, actorLookup,
          availabilityMonitor),
        new AdminService(manager, userAuthenticator, usosApiClient, database, config)
      )
    }
  }
}
