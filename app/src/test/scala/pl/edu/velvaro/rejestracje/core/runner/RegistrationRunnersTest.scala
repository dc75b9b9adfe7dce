/*
 * Runs the whole program started by TestProgram and drives token and exam registration runners
 * through their phases by moving the program's clock. Each test inserts its own rows, deploys a
 * runner on this node, and waits until the stored registration state reaches the expected phase
 * and epoch before it acts or asserts. The object's helpers reach actors by path under
 * /user/overlord and wrap every wait in eventually. Every runner test resets the clock to real
 * time in a finally block, because setNow changes time for the whole program.
 */
package pl.edu.velvaro.rejestracje.core.runner

import scala.concurrent.duration._
import scala.util.Try

import akka.actor.{ActorRef, PoisonPill}
import akka.pattern.ask
import akka.util.Timeout
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import pl.edu.velvaro.rejestracje.TestProgram._
import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData.TokenRegistrationStats
import pl.edu.velvaro.rejestracje.core.Common.{Ack, ClassGroupKey, ExamSlotKey}
import pl.edu.velvaro.rejestracje.core.Manager.{ClusterStats, GetClusterStatsCommand}
import pl.edu.velvaro.rejestracje.core.StudentsManager.{GetStudent, ReturnStudent}
import pl.edu.velvaro.rejestracje.core.TimeManager.SetNowCommand
import pl.edu.velvaro.rejestracje.core.cluster.ClusterManagerMaster.{Ping, Pong}
import pl.edu.velvaro.rejestracje.core.database.TestDatabase.table
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationStatsWorker.GetStats
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.RegistrationStateBase
import pl.edu.velvaro.rejestracje.core.student.action.exam.{ExamRegistrationAction => E}
import pl.edu.velvaro.rejestracje.core.student.action.token.{TokenRegistrationAction => T}
import pl.edu.velvaro.rejestracje.core.time.Clock

/**
 * Actors of the program that the tests reach by their paths, and its clock.
 */
object RegistrationRunnersTest {
  /**
   * Used by every ask in these helpers and tests.
   */
  implicit val timeout: Timeout = Timeout(30.seconds)

  /**
   * The predicate accepts any ref, so only resolving the path decides the result.
   */
  def actor(path: String): ActorRef = eventually(await(system.actorSelection(s"/user/overlord/$path").resolveOne(10.seconds)))(_ => true)
  def reply(path: String, message: Any): Any = await(actor(path) ? message)
  def clusterStats: ClusterStats = reply("manager", GetClusterStatsCommand).asInstanceOf[ClusterStats]

  /** The program once its masters answer, having loaded the registrations and exams there were. */
  lazy val online: ClusterStats = eventually(clusterStats)(_.nodes.values.exists(node => node.exams.isDefined && node.tokens.isDefined))

  /** Rows of the tests' own, which the masters find or not whichever test starts the program. */
  def insert(tables: (String, Seq[Map[String, String]])*): Unit = {
    // Reading the lazy online waits, on the first call only, until a node reports both exams and
    // tokens loaded.
    online
    // Unlike load, this uses insertToTables, one table per call, and does not empty anything
    // first.
    tables.foreach(t => await(database.insertToTables(Map(t))))
  }
  /**
   * The same second-precision form the table rows use, which is why the bases drop their
   * milliseconds.
   */
  def at(time: DateTime): String = time.toString("yyyy-MM-dd'T'HH:mm:ss")

  /** "Now" of the whole program, as the admin moves it; None is the real time again. */
  def setNow(now: Option[DateTime]): Unit = {
    reply("manager", SetNowCommand(now))
    // Waits until Joda's DateTime.now in this JVM is within 1000 ms of the requested time, or of
    // real time for None.
    eventually(DateTime.now.getMillis - now.getOrElse(Clock.realNow()).getMillis)(_.abs < 1000)
  }

  /** The runner started on this node as its master starts it: the slave answers the master. */
  def deploy(kind: String, id: Any): ActorRef = {
    // kind is prefixed to "RegistrationRunners", so "token" starts tokenRegistrationRunners and
    // the runner is then resolved under manager by its id.
    startRunner(s"${kind}RegistrationRunners", id)
    actor(s"manager/${kind}RegistrationRunners/$id")
  }

  def student(userId: Long): ActorRef = reply("manager", GetStudent(UserId(userId))).asInstanceOf[ReturnStudent].student

  /** A student's action sent as the services send it: Ack, or what it was refused with. */
  def act(userId: Long, action: Any): Any = Try(await(student(userId) ? action)).recover { case e => e }.get

  /**
   * Re-reads the state by name until both phase and epoch match, and returns the state that
   * matched.
   */
  def waitFor[C](state: => RegistrationStateBase[C], phase: RegistrationState, epoch: Int): RegistrationStateBase[C] =
    eventually(state)(s => s.state == phase && s.epoch == epoch)
}

class RegistrationRunnersTest {
  import RegistrationRunnersTest._

  val (cu, g1, s1) = (CourseUnitId(1000), ClassGroupNo(1), ExamSlotNo(1))

  @Test def clusterComesOnline(): Unit = {
    // The master proxy answering Ping shows the cluster singleton side is up.
    assertEquals(Pong, reply("clusterNode/clusterManagerMasterProxy", Ping))
    assertEquals(1, online.nodes.size)
    // Asking for a student makes the manager return its actor, after which the node's stats list
    // it.
    student(1099)
    assertTrue(clusterStats.nodes.values.head.students.contains(UserId(1099)))
  }

  @Test def tokenRegistrationRunsMicroRoundsAndWritesTheirResults(): Unit = {
    // A day ahead and on a whole second, so the round cannot have started in real time and
    // at(base) matches base exactly.
    val (r8m, base) = (RegistrationId("R8M"), Clock.realNow().plusDays(1).withMillisOfSecond(0))
    insert(
      table("DZ_REJESTRACJE_ZETONOWE", "opis kod czy_podpiecia_wymagane status jed_org_kod rodzaj", "R8M R8M 0 A F8 M"),
      table("DZ_TURY_REJESTRACJI_ZETONOWYCH", "data_od data_do id czy_dedykowane czy_gielda czy_tylko_uprawnieni mikrotura_dlugosc mikroprzerwa_dlugosc nazwa rej_kod",
        s"${at(base)} ${at(base.plusMinutes(1))} 1000 0 0 0 10000 10000 T R8M"),
      table("DZ_ZETONY_TUR", "liczba tura_id tzet_kod", "3 1000 T8M"),
      table("DZ_CENY_ZETONOW", "rej_kod tzet_kod", "R8M T8M"),
      table("DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ", "prz_kod rej_kod status cdyd_kod", "C8-M R8M A T8"),
      table("DZ_ZAJECIA_CYKLI", "tzaj_kod prz_kod id cdyd_kod", "CW C8-M 1000 T8"),
      table("DZ_GRUPY", "limit_miejsc zaj_cyk_id nr", "5 1000 1"),
      table("DZ_ZETONY_ZAJEC", "liczba zaj_cyk_id tzet_kod", "2 1000 T8M"),
      // user 1001 has 1 token for a class of 2, and the type is not for sale
      table("DZ_ZETONY_OSOB", "liczba czy_anulowano limit_zet tzet_kod os_id", "5 0 5 T8M 1000", "1 0 1 T8M 1001"))
    def state = await(dataStorage.loadTokenRegistrationState(r8m))
    deploy("token", r8m)
    try {
      // Before the round starts the state is pending at epoch 0, and its end is the round's start.
      assertEquals(Some(base.getMillis), waitFor(state, PendingRegistration, 0).end.map(_.getMillis))
      setNow(Some(base))
      // Reaching base opens the first micro round, epoch 1, bound to round 1000.
      assertEquals(RegistrationRoundId(1000), waitFor(state, MicroRound, 1).capabilities.get.registrationRoundId)
      // Both wants are accepted now; whether user 1001 can pay is settled only when the micro
      // round ends.
      for (user <- Seq(1000, 1001)) assertEquals(Ack, act(user, T.WantRegister(r8m, ClassGroupKey(cu, g1), 0, None)))
      // the runner's stats worker sends the stored stats
      eventually(reply("manager/tokenRegistrationRunners/R8M/stats", GetStats("R8M")).asInstanceOf[TokenRegistrationStats]
        .courseUnits(cu).classGroups(g1).wantRegisterCount)(_ == 2)

      // 11 seconds in is past the 10000 ms micro round.
      setNow(Some(base.plusSeconds(11)))
      waitFor(state, MicroBreak, 1)
      // User 1001's 1 token is short of the class's 2, and T8M has no price, so only user 1000 is
      // written.
      assertEquals(Map(UserId(1000) -> Map(cu -> g1)), await(database.loadRegisteredStudents(r8m)))
      assertEquals(Map(UserId(1000) -> Map(TokenTypeId("T8M") -> 2)), await(database.loadSpentTokensInRegistration(r8m)))
      // 30 seconds in, a second micro round has begun, epoch 2.
      setNow(Some(base.plusSeconds(30)))
      waitFor(state, MicroRound, 2)
      setNow(Some(base.plusMinutes(2)))
      // Two minutes in is past the round's data_do, so the registration is finished and has no end
      // left.
      assertEquals(None, waitFor(state, FinishedRegistration, 2).end)
    } finally setNow(None)
  }

  @Test def examRunnerResumesItsMicroRoundAfterARestart(): Unit = {
    // Two days ahead, so these times stay apart from the token test's.
    val (exam, base) = (ExamId(100), Clock.realNow().plusDays(2).withMillisOfSecond(0))
    // The same instant serves as every deadline and as the group's dates.
    val end = at(base.plusMinutes(1))
    insert(
      table("DZ_SESJE_EGZAMINACYJNE", "jed_org_kod kod nazwa stan model_rejestracji typ_egzaminu", "F8 ES8 ES8 A M E"),
      table("DZ_EGZAMINY", "prz_kod ses_egz_kod czy_priorytety czy_pokazywac_prow id mikrotura_dlugosc mikroprzerwa_dlugosc nazwa zapisy_od zapisy_do zarej_do gielda_do wyrej_do cdyd_kod",
        s"C8-E ES8 1 0 100 10000 10000 E ${at(base)} $end $end $end $end T8"),
      table("DZ_GRUPY_EGZAMINACYJNE", "limit_studentow data_od data_do egz_id nr zarej_do wyrej_do sl_id liczba_slotow", s"1 $end $end 100 1 $end $end 1 1"),
      table("DZ_ZALICZENIA_PRZEDMIOTOW", "prz_kod status_rej cdyd_kod os_id", "C8-E A T8 1000", "C8-E A T8 1001"))
    def state = await(dataStorage.loadExamRegistrationState(exam))
    val runner = deploy("exam", exam)
    try {
      waitFor(state, PendingRegistration, 0)
      setNow(Some(base))
      waitFor(state, MicroRound, 1)
      // Group 1 has limit_studentow 1, so only one of the two wants can end in an enrolment.
      for (user <- Seq(1000, 1001)) assertEquals(Ack, act(user, E.WantRegister(ExamSlotKey(exam, ExamGroupNo(1), s1), 0)))

      // the micro round ends while its runner is away; the runner started again processes it
      runner ! PoisonPill
      // Time moves past the micro round while the runner is stopped.
      setNow(Some(base.plusSeconds(11)))
      // Redeploys until a new actor answers at the path, different from the stopped runner.
      eventually(deploy("exam", exam))(_ != runner)
      waitFor(state, MicroBreak, 1)
      // Pattern-matching one element fails with a MatchError unless the limit of 1 left exactly
      // one enrolment.
      val Seq(enrolment) = await(database.loadExamEnrollments(exam)).toSeq
      // the break's migration keeps the lottery's result as the student's registration
      eventually(await(dataStorage.loadStudentExamRegistration(enrolment.userId, exam)))(_.registered == Some((ExamGroupNo(1), s1)))
      setNow(Some(base.plusMinutes(2)))
      // The epoch stays 1 because no second micro round opened before the registration ended.
      waitFor(state, FinishedRegistration, 1)
    } finally setNow(None)
  }
}
