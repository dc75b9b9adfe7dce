/*
 * Binds every phantom table object to one keyspace and lists them for the storage's bulk
 * operations. Each object mixes in Connector, which supplies the keyspace built from keySpaceName.
 * Membership in registrationTables and tables decides which tables init creates, which clearAll
 * truncates and which dropDatabase truncates.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import com.websudos.phantom.connectors.{KeySpace, RootConnector}
import com.websudos.phantom.dsl.CassandraTable

import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraAdminStorage.ConcreteAdminValues
import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraExamRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraPreferencesStorage.ConcreteStudentPreferences
import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraRegistrationStatesStorage._
import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraSessionsStorage.ConcreteSessions
import pl.edu.velvaro.rejestracje.core.storage.cassandra.CassandraTokenRegistrationStorage._

/**
 * Every table of the Cassandra storage, in the keyspace of the given name.
 */
class CassandraDatabase(keySpaceName: String) {
  /**
   * CassandraDataStorage also passes this keyspace explicitly to its create and truncate calls.
   */
  implicit val keySpace: KeySpace = KeySpace(keySpaceName)

  trait Connector extends RootConnector {
    implicit def space: KeySpace = keySpace
  }

  /**
   * A table object left out of registrationTables is neither created by init nor emptied by
   * clearAll or dropDatabase. There are thirteen objects here, and registrationTables lists twelve
   * of them, all but admin_table.
   */
  object admin_table extends ConcreteAdminValues with Connector
  object sessions_table extends ConcreteSessions with Connector
  object student_preferences_table extends ConcreteStudentPreferences with Connector
  object student_exam_registrations_table extends ConcreteStudentExamRegistrations with Connector
  object student_exam_registration_versions_table extends ConcreteStudentExamRegistrationVersion with Connector
  object exam_registrations_stats extends ConcreteExamRegistrationStats with Connector
  object student_token_registrations_table extends ConcreteStudentTokenRegistrations with Connector
  object token_registration_stats extends ConcreteTokenRegistrationStats with Connector
  object exam_ids_table extends ConcreteExamIds with Connector
  object exam_registration_states_table extends ConcreteExamRegistrationStates with Connector
  object exam_groups_capabilities_table extends ConcreteExamGroupsCapabilities with Connector
  object token_registration_states_table extends ConcreteTokenRegistrationStates with Connector
  object token_rounds_capabilities_table extends ConcreteTokenRoundsCapabilities with Connector

  /** Every table but admin_table. */
  def registrationTables: Seq[CassandraTable[_, _]] = Seq(
    sessions_table, student_preferences_table, student_exam_registrations_table,
    student_exam_registration_versions_table, exam_registrations_stats, student_token_registrations_table,
    token_registration_stats, exam_ids_table, exam_registration_states_table, exam_groups_capabilities_table,
    token_registration_states_table, token_rounds_capabilities_table)

  /**
   * admin_table is added only here, so init creates it and dropDatabase empties it, while clearAll
   * keeps values such as the schema version and era.
   */
  def tables: Seq[CassandraTable[_, _]] = admin_table +: registrationTables
}
