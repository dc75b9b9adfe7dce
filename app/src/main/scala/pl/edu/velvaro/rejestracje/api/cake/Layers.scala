/*
 * Abstract members that the HTTP side's default layers implement and read; each trait declares one
 * component, and a self-type naming a trait gives access to that component.
 */
package pl.edu.velvaro.rejestracje.api.cake

import pl.edu.velvaro.rejestracje.api.cas.CasConnector
import pl.edu.velvaro.rejestracje.api.service.{Service, UserAuthenticator}
import pl.edu.velvaro.rejestracje.api.session.SessionManager

/**
 * The HTTP side's layers, beside those of core.cake.Layers.
 */
object Layers {
  trait CasConnectorLayer {
    def casConnector: CasConnector
  }

  trait SessionManagerLayer {
    def sessionManager: SessionManager
  }

  trait UserAuthenticatorLayer {
    def userAuthenticator: UserAuthenticator
  }

  trait ServiceLayer {
    def service: Service
  }
}
