/*
 * Stores each student's "only free tokens" preferences in Cassandra as one row per user id and
 * registration id pair, using phantom. StudentPreferences defines the columns and turns rows into
 * StudentPreference values, and ConcreteStudentPreferences adds queries by user and by
 * registration id. The trait exposes these queries through the PreferencesStorage API. It wraps
 * raw Long and String values as UserId and RegistrationId and turns driver results into Ack, using
 * db and logIt from CassandraDataStorageBase.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.Future

import com.datastax.driver.core.Row
import com.websudos.phantom.dsl._

import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{RegistrationId, UserId}
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage.StudentPreferences

object CassandraPreferencesStorage {
	case class StudentPreference(
		userId: Long,
		onlyFreeTokenRegistrationId: String
	)

	class StudentPreferences extends CassandraTable[ConcreteStudentPreferences, StudentPreference] {
		object userId extends LongColumn(this) with PartitionKey[Long]
		/**
		 * Being part of the primary key, each registration id is stored at most once per user, so
		 * writing the same pair again overwrites its row.
		 */
		object onlyFreeTokenRegistrationId extends StringColumn(this) with PrimaryKey[String]

		override def fromRow(r: Row): StudentPreference = {
			StudentPreference(
				userId = userId(r),
				onlyFreeTokenRegistrationId = onlyFreeTokenRegistrationId(r)
			)
		}
	}

	abstract class ConcreteStudentPreferences extends StudentPreferences with RootConnector {
		def getByUserId(userId: Long): Future[List[String]] = {
			// Reads a single partition, so no filtering is needed; a user with no rows yields an
			// empty list.
			select(_.onlyFreeTokenRegistrationId)
				.where(_.userId eqs userId)
				.fetch()
		}

		def getByFreeTokenRegistrationId(onlyFreeTokenRegistrationId: String): Future[List[Long]] = {
			// The partition key is not restricted here, so Cassandra requires allowFiltering and
			// the query may scan across partitions.
			select(_.userId)
				.where(_.onlyFreeTokenRegistrationId eqs onlyFreeTokenRegistrationId)
				.allowFiltering()
				.fetch()
		}

		def getByFreeTokenRegistrationIds(
			onlyFreeTokenRegistrationIds: List[String]
		): Future[List[StudentPreference]] = {
			// Returns whole rows through fromRow, so the caller gets both the user id and the
			// registration id of each match.
			select
				.where(_.onlyFreeTokenRegistrationId in onlyFreeTokenRegistrationIds)
				.allowFiltering()
				.fetch()
		}

		def addStudentPreference(userId: Long, onlyFreeTokenRegistrationId: String) = {
			insert
				.value(_.userId, userId)
				.value(_.onlyFreeTokenRegistrationId, onlyFreeTokenRegistrationId)
				.future()
		}

		def removeStudentPreference(userId: Long, onlyFreeTokenRegistrationId: String) = {
			// Both key columns are given, so this deletes one row at most.
			delete
				.where(_.userId eqs userId)
				.and(_.onlyFreeTokenRegistrationId eqs onlyFreeTokenRegistrationId)
				.future()
		}
	}
}

trait CassandraPreferencesStorage extends PreferencesStorage {
	this: CassandraDataStorageBase =>
	val preferencesTable = db.student_preferences_table

	def loadStudentPreferences(userId: UserId): Future[StudentPreferences] = logIt("loadStudentPreferences") {
		preferencesTable.getByUserId(userId.value).map { registrationIds =>
			StudentPreferences(
				onlyFreeTokens = registrationIds.map(RegistrationId).toSet
			)
		}
	}

	def setStudentPreferences(
		userId: UserId,
		studentPreferences: StudentPreferences
	): Future[Ack.type] = logIt("setStudentPreferences") {
		// Replaces the stored set: the stored pairs are removed first, then one write per registration
		// id. An empty set leaves nothing stored.
		preferencesTable.getByUserId(userId.value).flatMap { stored =>
			// Deletes run concurrently. The outer flatMap starts the inserts only after every
			// delete has finished, so a delete cannot remove a pair that was just added again.
			Future.sequence(stored.map(preferencesTable.removeStudentPreference(userId.value, _)))
		}.flatMap { _ => Future.sequence {
			studentPreferences.onlyFreeTokens.map { registrationId =>
				preferencesTable.addStudentPreference(userId.value, registrationId.value)
			}
		}}.map { _ => Ack }
	}

	def removeStudentPreference(userId: UserId, registrationId: RegistrationId): Future[Ack.type] = logIt("removeStudentPreference") {
		preferencesTable.removeStudentPreference(userId.value, registrationId.value).map { _ => Ack }
	}

	def addStudentPreference(userId: UserId, registrationId: RegistrationId): Future[Ack.type] = logIt("addStudentPreference") {
		preferencesTable.addStudentPreference(userId.value, registrationId.value).map { _ => Ack }
	}

	def loadOnlyFreeTokensPreferences(registrationId: RegistrationId): Future[Set[UserId]] = logIt("loadOnlyFreeTokensPreferences") {
		// For example, rows for users 5 and 9 under this registration give Set(UserId(5),
		// UserId(9)).
		preferencesTable.getByFreeTokenRegistrationId(registrationId.value).map { ids =>
			ids.map(UserId).toSet
		}
	}
}
