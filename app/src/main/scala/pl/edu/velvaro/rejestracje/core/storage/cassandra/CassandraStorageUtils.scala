/*
 * Prunes stored exam and registration data down to the ids a caller wants to keep. Each method
 * reads the stored ids from one table and takes those absent from the retain set. If any remain,
 * it starts removals from several related tables at once and completes with Ack; if none remain,
 * it returns Ack without touching storage. The self-type supplies the tables and logIt.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.Future

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamId, RegistrationId}
import pl.edu.velvaro.rejestracje.core.storage.StorageUtils

trait CassandraStorageUtils extends StorageUtils {
  // The tables used below come from these mixed-in storage traits, so this trait can't be
  // instantiated without them.
  this: CassandraDataStorageBase
    with CassandraExamRegistrationsStorage
    with CassandraPreferencesStorage
    with CassandraRegistrationStatesStorage
    with CassandraTokenRegistrationsStorage =>

  /**
   * Ack once the removals are done; a failing removal fails this future.
   */
  override def retainExams(retain: Set[ExamId]): Future[Ack] = logIt("retainExams") {
    exam_ids_table.getExams map {
      // Stored ids missing from retain are removed. For example, stored {1, 2, 3} with retain {2}
      // gives List(1, 3).
      _.diff(retain map { _.value }).toList
    } flatMap {
      case list =>
        // The removals run concurrently with no ordering between tables, so exam_ids_table may be
        // cleared before the dependent tables.
        if (list.nonEmpty) Future.sequence(Seq(
          exam_groups_capabilities_table.removeByExamIds(list),
          exam_registration_states_table.removeByExamIds(list),
          student_exam_registrations.removeByManyExamIds(list),
          exam_registration_versions.removeByExamIds(list),
          exam_stats.deleteStatsForManyExams(list),
          exam_ids_table.removeExams(list)
        )).map(_ => Ack)
        else Future(Ack)
    }
  }

  override def retainRegistrations(retain: Set[RegistrationId]): Future[Ack] = logIt("retainRegistrations") {
    token_registration_states_table.getAllRegistrations map {
      // An empty retain set removes every stored registration, e.g. stored {5, 6} gives List(5,
      // 6).
      _.diff(retain map { _.value }).toList
    } flatMap {
      case list =>
        if (list.nonEmpty) Future.sequence(Seq(
          student_token_registrations_table.removeRegistrationsByIds(list),
          token_rounds_capabilities_table.removeByRegistrationIds(list),
          token_registration_states_table.remove(list),
          token_stats.deleteStatsForMany(list),
          // Preferences are looked up first. Each one is then deleted by its userId and
          // onlyFreeTokenRegistrationId.
          preferencesTable.getByFreeTokenRegistrationIds(list) flatMap {
            // If any single preference deletion fails, the whole retainRegistrations future fails.
            preferences => Future.sequence(
              preferences.map(preference => preferencesTable.removeStudentPreference(
                preference.userId,
                preference.onlyFreeTokenRegistrationId
              ))
            )
          }
        )).map(_ => Ack)
        else Future(Ack)
    }
  }
}
