/*
 * Runs one token-based registration as an actor by filling in the hooks of RegistrationRunner: it
 * loads the registration, its rounds, courses, unit token costs and group capacities into mutable
 * fields, then answers the scheduler's time questions (pending, active, finished, next start,
 * micro-round and break lengths) from the round dates. Each processing pass loads students'
 * requests and token balances, works out how many tokens each student may spend, asks the compute
 * worker for register, exchange and unregister sets, and applies them to the database one
 * operation at a time. Every asynchronous step is wrapped in actorBackoff, and its result is piped
 * back to self; the continuation runs only when the matching message arrives, so the fields change
 * on the actor's own thread. Runtime state is persisted through dataStorage and published over
 * cluster pub-sub on each change.
 */
package pl.edu.velvaro.rejestracje.core.runner.token

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.language.postfixOps
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import akka.actor.ActorRef
import akka.actor.Props
import akka.cluster.pubsub.DistributedPubSub
import akka.cluster.pubsub.DistributedPubSubMediator
import akka.pattern.ask
import akka.pattern.pipe
import akka.util.Timeout
import com.github.nscala_time.time.Imports._
import com.timgroup.statsd.StatsDClient
import com.typesafe.config.Config

import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.Ack
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.RowTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.EnumeratedDataTypes._
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationRunner
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState._
import pl.edu.velvaro.rejestracje.core.runner.compute.RegistrationComputerWorker._
import pl.edu.velvaro.rejestracje.core.storage.DataStorage
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage._
import pl.edu.velvaro.rejestracje.core.storage.TokenRegistrationsStorage._
import pl.edu.velvaro.rejestracje.core.student.notification.NotificationMessages
import pl.edu.velvaro.rejestracje.core.time.Clock
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues
import pl.edu.velvaro.rejestracje.core.utils.backoff.Backoff

/**
 * The compute worker receives TokenComputeRequest messages and replies with TokenComputeResult.
 * The database holds registration data and class-group membership, and dataStorage holds runtime
 * state and students' token requests.
 */
class TokenRegistrationRunner(
    registrationId: RegistrationId,
    tokenRegistrationRunners: ActorRef,
    scheduler: ActorRef,
    registrationComputerWorker: ActorRef,
    database: Database,
    dataStorage: DataStorage,
    actorLookup: ActorLookup,
    clock: Clock,
    statsd: StatsDClient,
    config: Config
) extends RegistrationRunner[TokenRegistrationCapabilities](scheduler, actorLookup, clock) {
    import context.dispatcher

    /**
     * Typesafe Config throws if the registrations.token path or its backoff section is missing, so
     * construction fails on such a config.
     */
    val tokenConfig: Config = config.getConfig("registrations.token")
    /**
     * Built from the system scheduler and this actor's dispatcher, and declared implicit so any
     * call that takes an implicit Backoff finds this one.
     */
    implicit val backoff: Backoff = new Backoff(tokenConfig.getConfig("backoff"))(context.system.scheduler, implicitly[ExecutionContext])
    val tokenRegistrationCleanup = new TokenRegistrationCleanup(database, dataStorage)

    log.info(s"Init TokenRegistrationRunner: $registrationId")
    // Called in the constructor after tokenConfig, backoff and the cleanup helper are set; vals
    // declared below this line, such as mediator, are still uninitialised at this point.
    reboot()

    val mediator: ActorRef = DistributedPubSub(context.system).mediator

    /**
     * Treats a missing stored state (NoSuchElementException) as a fresh one:
     * UndefinedRegistration, no capabilities, start or end, a false flag and zero counters. Any
     * other storage failure stays a failed future.
     */
    override def loadState(): Future[TokenRegistrationState] = {
        dataStorage.loadTokenRegistrationState(registrationId).recover {
            case _: NoSuchElementException =>
                TokenRegistrationState(UndefinedRegistration, None, None, None, false, 0, 0)
        }
    }

    /**
     * Persists the whole current registrationState under this registration's id.
     */
    override def flushState(): Future[Ack] = {
        log.info("____________flush____________" + registrationId)
        dataStorage.setTokenRegistrationState(registrationId, registrationState)
    }

    /**
     * Every state change is published to cluster subscribers through broadcastState.
     */
    override def onStateChange(): Unit = {
        log.debug("onStateChange()")
        broadcastState()
    }

    /**
     * Runs the storage cleanup for this registration, and runs next only after its Ack comes back
     * to self.
     */
    override def migrateThen(next: => Unit): Unit = {
        actorBackoff("Cleanup", () =>
            tokenRegistrationCleanup.cleanupTokenRegistration(registrationId).pipeTo(self)(self)
        ) {
            case Ack =>
                next
        }
    }

    /**
     * These fields stay null until loadDataThen's reply arrives; every scheduling and processing
     * method below dereferences them, so they must run after data loading.
     */
    var registration: Registration = _
    var registrationRounds: Set[RegistrationRound] = _
    var coursesInRegistration: Set[CourseInRegistration] = _
    var courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)] = _
    var classGroupsCapacities: Map[CourseUnitId, Map[ClassGroupNo, Option[Int]]] = _

    override def loadDataThen(next: => Unit): Unit = {
        actorBackoff("Load data", () => {
            // The five loads run one after another, each starting only when the previous future
            // completes, and any failure fails the whole tuple.
            val f = for {
                registration <- database.loadRegistration(registrationId)
                registrationRounds <- database.loadRegistrationRounds(registrationId)
                coursesInRegistration <- database.loadCoursesInRegistration(registrationId)
                courseUnitsTokens <- database.loadCourseUnitsTokens(registrationId)
                classGroupsCapacities <- database.loadClassGroupsCapacities(registrationId)
            } yield {
                (registration, registrationRounds, coursesInRegistration, courseUnitsTokens, classGroupsCapacities)
            }
            f.pipeTo(self)(self)
        }) {
            case (
                registration: Registration,
                registrationRounds: Set[RegistrationRound],
                coursesInRegistration: Set[CourseInRegistration],
                courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)],
                classGroupsCapacities: Map[CourseUnitId, Map[ClassGroupNo, Option[Int]]]
            ) =>
                // The fields are assigned only on receipt of the piped tuple, so they never change
                // from a future's thread.
                this.registration = registration
                this.registrationRounds = registrationRounds
                this.coursesInRegistration = coursesInRegistration
                this.courseUnitsTokens = courseUnitsTokens
                this.classGroupsCapacities = classGroupsCapacities
                next
        }
    }

    def activeRegistrationRound(when: DateTime): Option[RegistrationRound] = {
        // Both bounds are inclusive. With rounds from 10:00 to 12:00 and from 14:00 to 16:00, when
        // = 12:00 gives the first round and 13:00 gives None. If rounds overlap, which one comes
        // back depends on the Set's iteration order.
        registrationRounds.find(round => round.dateFrom <= when && when <= round.dateTo)
    }

    override def allUndefined(): Boolean = {
        // Undefined means the registration is active but has no rounds at all.
        registration.status == RegistrationStatus.Active && registrationRounds.isEmpty
    }

    override def allPending(when: DateTime): Boolean = {
        // Pending when no round has started yet; a round starting exactly at when still counts as
        // pending. With no rounds, forall is true.
        registration.status == RegistrationStatus.Active &&
            registrationRounds.forall { round => when <= round.dateFrom }
    }

    override def allFinished(when: DateTime): Boolean = {
        // Finished when the status is Processing or every round has ended by when; with no rounds
        // this holds whatever the status.
        registration.status == RegistrationStatus.Processing ||
            registrationRounds.forall { round => round.dateTo <= when }
    }

    override def anyActive(when: DateTime): Boolean = {
        registration.status == RegistrationStatus.Active &&
            registrationRounds.exists { round => round.dateFrom <= when && when <= round.dateTo }
    }

    override def nextStart(when: DateTime): Option[DateTime] = {
        // Takes the earliest start at or after when. With rounds starting at 10:00 and 14:00 and
        // when = 12:00, the result is 14:00.
        val pending = registrationRounds.collect {
            case round if when <= round.dateFrom => round.dateFrom
        }
        if (pending.isEmpty) None else Some(pending.min)
    }

    override def previousEnd(when: DateTime): Option[DateTime] = {
        // Takes the latest end at or before when, or None if no round has ended yet.
        val finished = registrationRounds.collect {
            case round if round.dateTo <= when => round.dateTo
        }
        if (finished.isEmpty) None else Some(finished.max)
    }

    override def microRoundLength(when: DateTime): Duration = {
        // Needs a round active at when; otherwise .get throws. A round without a micro-round
        // length runs a single micro-round up to its dateTo.
        val round = activeRegistrationRound(when).get
        round.microRoundLength match {
            case Some(length) => length * roundMultiplier(when)
            case None => new Duration(when, round.dateTo)
        }
    }

    // The first micro-round of an active round is stretched by its calibration factor
    def roundMultiplier(when: DateTime): Long = {
        activeRegistrationRound(when) match {
            // The window is open at both ends: it starts after dateFrom and ends before dateFrom
            // plus length times calibration. With dateFrom 10:00, a 5-minute length and
            // calibration 4, a time of 10:01 gives 4, while 10:00 or 10:20 gives 1. A missing
            // length makes the window empty, so the result is 1.
            case Some(round) if round.dateFrom < when && when < round.dateFrom + (round.microRoundLength.getOrElse(org.joda.time.Duration.ZERO) * round.firstRoundCalibration.getOrElse(1L)) =>
                round.firstRoundCalibration.getOrElse(1L)
            case _ => 1
        }
    }

    override def microBreakLength(when: DateTime): Duration = {
        // Uses the round saved in the current capabilities rather than when, so capabilities must
        // be defined. A round without a break length gives a zero break.
        registrationRounds
            .find(round => round.id == registrationState.capabilities.get.registrationRoundId).get
            .microBreakLength.getOrElse(org.joda.time.Duration.ZERO)
    }

    override def registrationStateAfterMicroRound(microBreakStart: DateTime, microBreakEnd: DateTime): RegistrationState = {
        // If the same round is still active at the break's end, a break follows. If all rounds are
        // over, the registration finishes. Otherwise, for example in a gap before a later round,
        // it is suspended.
        if (activeRegistrationRound(microBreakEnd).map(_.id).contains(registrationState.capabilities.get.registrationRoundId)) MicroBreak
        else if (allFinished(microBreakEnd)) FinishedRegistration
        else SuspendedRegistration
    }

    /**
     * Requires an active round. For each course, each term maps to whether that course entry has
     * no fromDate or its fromDate has been reached by when.
     */
    override def microRoundCapabilities(when: DateTime): TokenRegistrationCapabilities = TokenRegistrationCapabilities(
        activeRegistrationRound(when).get.id,
        coursesInRegistration.groupBy(_.courseId).transformValues { coursesInRegistration =>
            coursesInRegistration.map { course =>
                course.termId -> CourseInRegistrationCapabilities(
                    course.fromDate.forall(_ <= when)
                )
            }.toMap
        }
    )

    override def onStartMicroRound(): Unit = {
        log.debug("onStartMicroRound()")
    }

    override def onContinueMicroRound(): Unit = {
        log.debug("onContinueMicroRound()")
    }

    override def onStopMicroRound(): Unit = {
        log.debug("onStopMicroRound()")
    }

    override def processRegistrationsThen(next: => Unit): Unit = {
        // Chains load, compute and apply. A failure in any stage is piped to self as a failure
        // instead of Ack, so next runs only after a full pass.
        actorBackoff("Process registrations", () => {
            val processing = for {
                (
                    registeredStudents,
                    tokenRegistrations,
                    studentsTokens,
                    spentTokens,
                    archivalTokens,
                    tokensSpentInRegistration,
                    onlyFreeTokensPreferences,
                    registrationRoundTokens,
                    tokenPrices
                ) <- loadRegistrations()
                (
                    tokenRegistrations,
                    onlyFreeTokensPreferences,
                    toRegister,
                    toExchange,
                    toUnregister
                ) <- computeRegistrationSpec(
                    registeredStudents,
                    tokenRegistrations,
                    studentsTokens,
                    spentTokens,
                    archivalTokens,
                    tokensSpentInRegistration,
                    onlyFreeTokensPreferences,
                    registrationRoundTokens,
                    tokenPrices
                )
                ack <- performRegistration(
                    tokenRegistrations,
                    onlyFreeTokensPreferences,
                    toRegister,
                    toExchange,
                    toUnregister
                )
            } yield {
                ack
            }
            processing.pipeTo(self)(self)
        }) {
            case Ack =>
                next
        }
    }

    def loadRegistrations(): Future[(
        Map[UserId, Map[CourseUnitId, ClassGroupNo]],
        TokenRegistrations,
        Set[StudentTokens],
        Map[UserId, Map[TokenTypeId, Int]],
        Map[UserId, Map[TokenTypeId, Int]],
        Map[UserId, Map[TokenTypeId, Int]],
        Set[UserId],
        Map[TokenTypeId, Int],
        Map[TokenTypeId, Option[Double]]
    )] = for {
        // Only this query and the two dataStorage loads after it run before the student set is
        // known; the per-student loads need studentIds.
        registeredStudents <- database.loadRegisteredStudents(registrationId)
        tokenRegistrations <- dataStorage.loadTokenRegistrations(registrationId)
        // The students handled are those already registered plus anyone with a register, exchange
        // or unregister request.
        studentIds = registeredStudents.keySet ++
            tokenRegistrations.wantRegister.keySet ++
            tokenRegistrations.wantExchange.keySet ++
            tokenRegistrations.wantUnregister.keySet
        // Students are loaded in batches of 100
        studentsTokens <- Future.traverse(studentIds.grouped(100)) { userIds =>
            // The batches are started together by Future.traverse, and the whole step fails if any
            // batch fails.
            database.loadStudentsTokens(userIds)
        }.map(_.flatten.toSet)
        archivalTokens <- Future.traverse(studentIds.grouped(100)) { userIds =>
            database.loadArchivalTokens(userIds)
        }.map(_.flatten.toMap)
        spentTokens <- Future.traverse(studentIds.grouped(100)) { userIds =>
            database.loadSpentTokens(userIds)
        }.map(_.flatten.toMap)
        tokensSpentInRegistration <- database.loadSpentTokensInRegistration(registrationId)
        onlyFreeTokensPreferences <- dataStorage.loadOnlyFreeTokensPreferences(registrationId)
        // Reads the round id from the current capabilities, so it needs a running micro-round.
        registrationRoundTokens <- database.loadRegistrationRoundTokens(registrationState.capabilities.get.registrationRoundId)
        tokenPrices <- database.loadTokenPrices(registrationId)
    } yield (
        registeredStudents,
        tokenRegistrations,
        studentsTokens,
        spentTokens,
        archivalTokens,
        tokensSpentInRegistration,
        onlyFreeTokensPreferences,
        registrationRoundTokens,
        tokenPrices
    )

    /**
     * Builds the compute request from loaded data and the cached fields, then passes
     * tokenRegistrations and preferences through unchanged so performRegistration gets them
     * together with the worker's answer.
     */
    def computeRegistrationSpec(
        registeredStudents: Map[UserId, Map[CourseUnitId, ClassGroupNo]],
        tokenRegistrations: TokenRegistrations,
        studentsTokens: Set[StudentTokens],
        spentTokens: Map[UserId, Map[TokenTypeId, Int]],
        archivalTokens: Map[UserId, Map[TokenTypeId, Int]],
        tokensSpentInRegistration: Map[UserId, Map[TokenTypeId, Int]],
        onlyFreeTokensPreferences: Set[UserId],
        registrationRoundTokens: Map[TokenTypeId, Int],
        tokenPrices: Map[TokenTypeId, Option[Double]]
    ): Future[(
        TokenRegistrations,
        Set[UserId],
        Set[(UserId, CourseUnitId, ClassGroupNo)],
        Set[(UserId, (CourseUnitId, ClassGroupNo), (CourseUnitId, ClassGroupNo))],
        Set[(UserId, CourseUnitId, ClassGroupNo)]
    )] = {
        val TokenRegistrations(
            wantRegister,
            wantExchange,
            wantUnregister
        ) = tokenRegistrations

        // A token type can be bought only if its price is defined and nonzero; None and 0.0 both
        // exclude it.
        val buyableTokens = tokenPrices.collect {
            case (tokenTypeId, price) if price.exists(_ != 0.0) => tokenTypeId
        }.toSet

        val tokenComputeRequest = TokenComputeRequest(
            registeredStudents,
            wantRegister.transformValues(_.flatMap {
                case (_, edition) => edition.courseUnits
            }),
            wantExchange.transformValues(_.map { exchange =>
                exchange.sourceCourseUnitId -> (exchange.targetCourseUnitId, exchange.targetClassGroupNo)
            }),
            wantUnregister.transformValues(_.keySet),
            classGroupsCapacities.transformValues(_.transformValues(_.getOrElse(0))),
            courseUnitsTokens,
            studentsTokens
                .filter(!_.isCancelled)
                .groupBy(_.userId)
                .transform { (userId, tokens) =>
                    val studentArchivalTokens = archivalTokens.getOrElse(userId, Map.empty)
                    val studentSpentTokens = spentTokens.getOrElse(userId, Map.empty)
                    val studentTokensSpentInThisRegistration = tokensSpentInRegistration.getOrElse(userId, Map.empty)
                    val onlyFreeTokens = onlyFreeTokensPreferences.contains(userId)
                    tokens.collect {
                        case studentTokens if registrationRoundTokens.contains(studentTokens.tokenTypeId) =>
                            studentTokens.tokenTypeId -> {
                                // A student who may buy this type, and has not asked to use only
                                // free tokens, gets the round's full allowance.
                                if (!onlyFreeTokens && buyableTokens.contains(studentTokens.tokenTypeId)) {
                                    registrationRoundTokens(studentTokens.tokenTypeId)
                                } else {
                                    // Otherwise the budget is the limit minus archival and spent
                                    // tokens, plus what was already spent in this registration,
                                    // clamped to between 0 and the round allowance. For example,
                                    // limit 10, archival 2, spent 5 and 3 in this registration
                                    // give 6, and a round allowance of 4 cuts that to 4.
                                    val tokensToSpent = studentTokens.limit - studentArchivalTokens.getOrElse(studentTokens.tokenTypeId, 0) - studentSpentTokens.getOrElse(studentTokens.tokenTypeId, 0) + studentTokensSpentInThisRegistration.getOrElse(studentTokens.tokenTypeId, 0)
                                    (tokensToSpent max 0) min registrationRoundTokens(studentTokens.tokenTypeId)
                                }
                            }
                    }.toMap
                }
        )

        // If the worker does not answer within 30 seconds, the ask fails; any reply other than
        // TokenComputeResult fails the future with a MatchError.
        implicit val timeout: Timeout = Timeout(30, java.util.concurrent.TimeUnit.SECONDS)
        (registrationComputerWorker ? tokenComputeRequest).map {
            case TokenComputeResult(
                toRegister,
                toExchange,
                toUnregister
            ) =>
                log.debug("Registration spec:\n" +
                    s"register: $toRegister\n" +
                    s"exchange: $toExchange\n" +
                    s"unregister: $toUnregister")
                (
                    tokenRegistrations,
                    onlyFreeTokensPreferences,
                    toRegister,
                    toExchange,
                    toUnregister
                )
        }
    }

    def performRegistration(
        tokenRegistrations: TokenRegistrations,
        onlyFreeTokensPreferences: Set[UserId],
        toRegister: Set[(UserId, CourseUnitId, ClassGroupNo)],
        toExchange: Set[(UserId, (CourseUnitId, ClassGroupNo), (CourseUnitId, ClassGroupNo))],
        toUnregister: Set[(UserId, CourseUnitId, ClassGroupNo)]
    ): Future[Ack.type] = {
        // With nothing to do it acknowledges at once and touches no database.
        if (toRegister.isEmpty && toExchange.isEmpty && toUnregister.isEmpty) {
            log.debug("Empty registration")
            Future successful Ack
        } else {
            // The entitlement flag comes from the round in the current capabilities and applies to
            // all operations of this pass.
            val isOnlyEntitled = registrationRounds
                .find(_.id == registrationState.capabilities.get.registrationRoundId).get
                .isOnlyEntitled
            // Operations run one after another; each failure is kept instead of stopping the rest
            for {
                // Folding over futures chains the calls so each starts after the previous one
                // finishes. Database errors are turned into Failure entries, so one failed
                // operation does not stop the rest. Results are keyed by student and unit, so a
                // second entry for the same pair replaces the first.
                unregisterResults <- toUnregister.foldLeft(
                    Future successful Map.empty[(UserId, CourseUnitId), Try[Ack]]
                ) { case (resultsFuture, (userId, courseUnitId, classGroupNo)) =>
                    for {
                        results <- resultsFuture
                        result <- database.unregisterStudentFromClassGroup(
                            userId, courseUnitId, classGroupNo,
                            isOnlyEntitled
                        ).map(Success(_)).recover { case ex => Failure(ex) }
                    } yield results + ((userId, courseUnitId) -> result)
                }
                exchangeResults <- toExchange.foldLeft(
                    Future successful Map.empty[(UserId, CourseUnitId, CourseUnitId), Try[Ack]]
                ) { case (resultsFuture, (userId, (sourceCourseUnitId, sourceClassGroupNo), (targetCourseUnitId, targetClassGroupNo))) =>
                    for {
                        results <- resultsFuture
                        // Token type and cost come from the target unit. A unit missing from
                        // courseUnitsTokens throws before the call, outside the recover, which
                        // fails the whole pass.
                        result <- database.exchangeStudentBetweenClassGroups(
                            userId, sourceCourseUnitId, sourceClassGroupNo, targetCourseUnitId, targetClassGroupNo,
                            courseUnitsTokens(targetCourseUnitId)._1, courseUnitsTokens(targetCourseUnitId)._2,
                            onlyFreeTokensPreferences.contains(userId), isOnlyEntitled
                        ).map(Success(_)).recover { case ex => Failure(ex) }
                    } yield results + ((userId, sourceCourseUnitId, targetCourseUnitId) -> result)
                }
                registerResults <- toRegister.foldLeft(
                    Future successful Map.empty[(UserId, CourseUnitId), Try[Ack]]
                ) { case (resultsFuture, (userId, courseUnitId, classGroupNo)) =>
                    for {
                        results <- resultsFuture
                        // Finds the edition among the student's register requests that contains
                        // this unit and takes its optional course link. A missing student or
                        // edition throws and fails the whole pass rather than one entry.
                        courseLink = tokenRegistrations.wantRegister(userId).collectFirst {
                            case (_, edition) if edition.courseUnits.contains(courseUnitId) => edition.courseLink
                        }.get
                        result <- database.registerStudentToClassGroup(
                            userId, courseUnitId, classGroupNo,
                            courseUnitsTokens(courseUnitId)._1, courseUnitsTokens(courseUnitId)._2,
                            onlyFreeTokensPreferences.contains(userId),
                            courseLink.map(_.programmeStudentId), courseLink.flatMap(_.stageStudentId)
                        ).map(Success(_)).recover { case ex => Failure(ex) }
                    } yield results + ((userId, courseUnitId) -> result)
                }
                // The failed entries of each kind are kept with their keys, so the warnings name
                // the students and units involved.
                unregisterProblems = unregisterResults.filter { case (_, result) => result.isFailure }
                exchangeProblems = exchangeResults.filter { case (_, result) => result.isFailure }
                registerProblems = registerResults.filter { case (_, result) => result.isFailure }
                _ = {
                    if (unregisterProblems.nonEmpty)
                        log.warning(s"Unregister problems:\n${unregisterProblems.mkString("\n")}")
                    if (exchangeProblems.nonEmpty)
                        log.warning(s"Exchange problems:\n${exchangeProblems.mkString("\n")}")
                    if (registerProblems.nonEmpty)
                        log.warning(s"Register problems:\n${registerProblems.mkString("\n")}")
                    // Successful operations are the keys left after removing the failed ones.
                    val unregistered = unregisterResults.keySet -- unregisterProblems.keySet
                    val exchanged = exchangeResults.keySet -- exchangeProblems.keySet
                    val registered = registerResults.keySet -- registerProblems.keySet

                    // Only successful operations are counted; failures show up only in the
                    // warnings above.
                    statsd.count("token.results.unregister", unregistered.size)
                    statsd.count("token.results.exchange", exchanged.size)
                    statsd.count("token.results.register", registered.size)
                }
            } yield Ack
        }
    }

    override def onFinalizeMicroRound(): Unit = {
        log.debug("onFinalizeMicroRound()")
    }

    def broadcastState(): Unit = {
        // Publishes to the registrationState topic the registration id with the current state,
        // start, end and epoch.
        mediator ! DistributedPubSubMediator.Publish("registrationState",
            NotificationMessages.TokenRegistrationState(
                registrationId,
                registrationState.state,
                registrationState.start,
                registrationState.end,
                registrationState.epoch
            )
        )
    }

    /**
     * Props for the statistics worker, built with this registration's id, the storage and the
     * statsd client.
     */
    override def statsWorkerProps(): Props = Props(classOf[TokenRegistrationStatsWorker], registrationId, dataStorage, statsd)
}
