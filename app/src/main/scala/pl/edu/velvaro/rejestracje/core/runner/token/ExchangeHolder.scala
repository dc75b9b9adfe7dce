package pl.edu.velvaro.rejestracje.core.runner.token

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.RegistrationId
import pl.edu.velvaro.rejestracje.core.exchange.Exchange
import akka.actor.Props
import akka.persistence.PersistentActor
import akka.persistence.SnapshotOffer

/**
 * Aktor holdera wymiany
 * Dzięki persistence można go bezproblemowo wyłączyć i włączyć oraz wykonywać kopie zapasowe (zrzuty) aktualnego stanu
 *
 * Używa on dwóch typów polecenia: aktualizacji giełdy i wydobywania giełdy
 *
 * Zawiera tylko stan giełdy
 */
class ExchangeHolder(registrationId: RegistrationId) extends PersistentActor {
  import ExchangeHolder._
  var state: Exchange = new Exchange(Map.empty, Map.empty) // stan exchange holdera
  /**
   * The id joins the actor name and registration id, so both must stay the same across restarts or
   * the saved snapshot is not found.
   */
  override def persistenceId: String = self.path.name + registrationId // identyfikator persystencji

  override def receiveCommand: Receive = {
    // Nothing is written to the journal; each update is kept only as a snapshot of the whole
    // state.
    case UpdateState(exchangeState) => state = exchangeState; saveSnapshot(state) // aktualizuje stan giełdy i zapisuje go
    case GetState() => sender ! state // zwraca stan giełdy z powrotem do pytającego
  }

  override def receiveRecover: Receive = {
    case x: Command => // nie odbudowuje żadnego ze zdarzeń ponieważ zapisuje tylko stan
    // Without any snapshot, recovery leaves the empty exchange in place.
    case SnapshotOffer(_, snapshot: Exchange) => state = snapshot
  }
}

object ExchangeHolder {
  /**
   * Obiekt polecenia, który dziedziczy po nim to obiekt polecenia
   */
  sealed trait Command

  /**
   * Obiekt polecenia aktualizacji stanu
   *
   * @param exchangeState Stan giełdy
   */
  case class UpdateState(exchangeState: Exchange)

  /**
   * Obiekt polecenia zwrócenia stanu
   */
  case class GetState()

  def props(registrationId: RegistrationId): Props = Props(new ExchangeHolder(registrationId))
}
