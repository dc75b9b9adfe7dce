/*
 * Runs the shared storage contract against CassandraDataStorage, plus three checks asserted only
 * for this implementation: per-group stats, a row written without going through the model setter,
 * and replacing preferences. All tests share one storage built lazily in the companion object, and
 * the contract clears it before each test.
 */
package pl.edu.velvaro.rejestracje.core.storage.cassandra

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorSystem
import com.timgroup.statsd.NoOpStatsDClient
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes.{ExamGroupNo, ExamSlotNo}
import pl.edu.velvaro.rejestracje.core.storage.ExamRegistrationsStorage.{ExamSlotRegistrationStats, StudentExamRegistration}
import pl.edu.velvaro.rejestracje.core.storage.PreferencesStorage.StudentPreferences
import pl.edu.velvaro.rejestracje.core.storage.{DataStorage, DataStorageContract}

class CassandraDataStorageTest extends DataStorageContract {
  def storage: DataStorage = CassandraDataStorageTest.storage

  /**
   * Collecting stats for group 1 gives an entry for each slot named by a registration or a wish:
   * slot 1 counts u1's registration and slot 2 counts u2's wish.
   */
  @Test def examStatsKeepEverySlotOfAGroup(): Unit = {
    await(storage.setStudentExamRegistration(u1, e1, examReg(Some(slot(1, 1)))))
    await(storage.setStudentExamRegistration(u2, e1, examReg(None, wantRegister = Seq(slot(1, 2)))))
    await(storage.collectExamRegistrationStats(e1))
    assertEquals(Map(ExamGroupNo(1) -> Map(
      ExamSlotNo(1) -> ExamSlotRegistrationStats(ExamSlotNo(1), 0, 0, 0, 0, 1),
      ExamSlotNo(2) -> ExamSlotRegistrationStats(ExamSlotNo(2), 1, 0, 0, 0, 0))),
      await(storage.loadExamRegistrationStats(e1)))
  }

  /**
   * Writes raw fields straight to the table, bypassing setStudentExamRegistration. Such a row
   * loads as StudentExamRegistration.empty, while e2, written normally, loads as stored.
   */
  @Test def aRegistrationWithoutItsVersionReadsAsEmpty(): Unit = {
    val cassandra = CassandraDataStorageTest.storage
    await(cassandra.student_exam_registrations.updateRegistration(cassandra.fromModelToRawFields(e1, u1, examReg(Some(slot(1, 1))))))
    await(storage.setStudentExamRegistration(u1, e2, examReg(Some(slot(2, 1)))))
    assertEquals(Map(e1 -> StudentExamRegistration.empty, e2 -> examReg(Some(slot(2, 1)))),
      await(storage.loadStudentExamRegistrations(u1, Set(e1, e2))))
  }

  /**
   * A second setStudentPreferences replaces the first set, and the reverse lookup for r1 becomes
   * empty too.
   */
  @Test def settingPreferencesReplacesTheStoredOnes(): Unit = {
    await(storage.setStudentPreferences(u1, StudentPreferences(Set(r1, r2))))
    await(storage.setStudentPreferences(u1, StudentPreferences(Set(r2))))
    assertEquals(StudentPreferences(Set(r2)), await(storage.loadStudentPreferences(u1)))
    assertEquals(Set(), await(storage.loadOnlyFreeTokensPreferences(r1)))
  }
}

/**
 * Lazy, so the storage is built and initialised once, on first use, and shared by every test; init
 * is awaited before any test touches it.
 */
object CassandraDataStorageTest {
  /** The program's own settings, on the in-memory stand-in. */
  lazy val storage: CassandraDataStorage = {
    val system = ActorSystem("CassandraDataStorageTest")
    val storage = new CassandraDataStorage(ConfigFactory.load().getConfig("registrations.cassandra"))(
      system, system.dispatcher, new NoOpStatsDClient)
    Await.result(storage.init(), 10.seconds)
    storage
  }
}
