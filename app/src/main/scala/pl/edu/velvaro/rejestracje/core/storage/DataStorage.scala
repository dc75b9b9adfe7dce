package pl.edu.velvaro.rejestracje.core.storage

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack

/**
 * Everything the program keeps in its document store, behind one interface; the layer that builds
 * the program picks the implementation.
 */
trait DataStorage
  extends AdminStorage
  with ExamRegistrationsStorage
  with PreferencesStorage
  with RegistrationStatesStorage
  with SessionsStorage
  with StorageUtils
  with TokenRegistrationsStorage {

  /** Brings the stored schema up to date. */
  def init(): Future[Ack.type]

  /** Empties every collection of registrations, states, stats, preferences and sessions. */
  def clearAll(): Future[Ack.type]

  def dropDatabase(): Future[Ack.type]
}
