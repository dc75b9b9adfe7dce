package pl.edu.velvaro.rejestracje.core.runner.token

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Try }

import akka.actor.{ Actor, ActorLogging, ActorRef, ActorSystem, PoisonPill, Props, Stash, Status }
import akka.cluster.sharding.{ ClusterSharding, ClusterShardingSettings, ShardRegion }
import akka.pattern.pipe

import pl.edu.velvaro.rejestracje.api.service.tokens.{ TokensServiceData, TokensServiceUtils }
import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common._
import pl.edu.velvaro.rejestracje.core.database.Database
import pl.edu.velvaro.rejestracje.core.database.RowTypes.CourseUnitTokens
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.exchange.Exchange
import pl.edu.velvaro.rejestracje.core.storage._
import pl.edu.velvaro.rejestracje.core.student.TokenDirectRegistrationWorker
import pl.edu.velvaro.rejestracje.core.student.TokenRegistrationWorker.Exceptions.ClassGroupLimitE
import pl.edu.velvaro.rejestracje.core.student.action.token.TokenDirectRegistrationAction
import pl.edu.velvaro.rejestracje.core.student.sse.ChannelBroadcaster
import pl.edu.velvaro.rejestracje.core.utils.Utils

class DirectTokenRegistrationRunner(database: Database, dataStorage: DataStorage, actorLookup: ActorLookup)
  extends Actor with Utils.ActorBackoff with ActorLogging with Stash {

  import DirectTokenRegistrationRunner._

  /**
  * Runner state which should contain all information
  * needed for registration process
  *
  * @param exchange set of wanted exchanges
  */
  case class RunnerState(
    registrationData: TokensServiceData.TokenRegistration,
    participantsCounts: Map[CourseUnitId, Map[ClassGroupNo, Int]],
    freePlaces: Map[CourseUnitId, Map[ClassGroupNo, Int]],
    participants: Map[UserId, Map[CourseUnitId, ClassGroupNo]],
    exchange: Exchange,
    courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)]
  )

  /**
   * Both stay null until the first MessageEnvelope arrives. The online behaviour reads them only
   * after loading has set them.
   */
  protected var thisRegistrationId: RegistrationId = _
  protected var state: RunnerState = _

  /**
  * Before going online and handling requests, it must first load the
  * registration data and build the RunnerState; other messages are stashed meanwhile.
  */
  override def receive: Receive = {
    // The first envelope fixes this entity's registration and starts loading. The envelope itself
    // is stashed so it is handled again once the runner is online.
    case MessageEnvelope(registrationId, _) =>
      stash()
      implicit val executionContext: ExecutionContext = context.dispatcher
      thisRegistrationId = registrationId
      val tokensServiceUtils = new TokensServiceUtils(database, dataStorage, actorLookup)

      val f = for {
        registrationData <- tokensServiceUtils.getTokenRegistration(registrationId, 0)
        participantsCounts <- database.loadParticipantsCounts(registrationId)
        classGroupCapacities <- database.loadClassGroupsCapacities(registrationId)
        courseUnitsTokens: Map[CourseUnitId, (TokenTypeId, Int)] <- database.loadCourseUnitsTokens(registrationId)
        participants: Map[UserId, Map[CourseUnitId, ClassGroupNo]] <- database.loadRegisteredStudents(registrationId)
      } yield {
        // Free places are capacity minus current participants. A missing capacity counts as 0, and
        // a group with no count counts as 0 participants. For example, capacity 20 with 18
        // participants gives 2, while no capacity with 3 participants gives -3.
        val freePlaces = classGroupCapacities.map {
          case (unitId, groups) =>
            unitId -> groups.map {
              case (groupNo, capacity) =>
                groupNo -> (capacity.getOrElse(0) - participantsCounts.getOrElse(unitId, Map()).getOrElse(groupNo, 0))
            }
        }

        RunnerState(registrationData, participantsCounts, freePlaces,
          participants, new Exchange(Map(), Map()), courseUnitsTokens)
      }
      pipe(f) to self

      // Only a RunnerState ends the loading phase. Every other message, including any further
      // envelopes, is stashed until then. A failed load answers the stashed messages with its
      // failure and stops the runner, so that the next message loads anew.
      context.become {
        case state: RunnerState =>
          this.state = state
          unstashAll()
          context.become(online)

        case failure: Status.Failure =>
          log.error(failure.cause, s"Could not load registration $registrationId")
          unstashAll()
          context.become { case _ => sender() ! failure }
          self ! PoisonPill

        case _ => stash()
      }

    case _ =>
      stash()
  }

  /**
  * Builds the StudentTokenRegistrationExchange reply for GetWantExchange
  */
  def wantExchanges(userId: UserId): Seq[TokenRegistrationsStorage.StudentTokenRegistrationExchange] = {
    // Only exchanges whose first element equals userId are kept. Source groups with no match add
    // nothing.
    state.exchange.exchangesFrom.map {
      case (sourceClassGroupKey, exchanges) =>
        sourceClassGroupKey -> exchanges.filter(_._1 == userId).map {
          case (_, target) =>
            TokenRegistrationsStorage.StudentTokenRegistrationExchange(
              sourceClassGroupKey.courseUnitId, sourceClassGroupKey.classGroupNo,
              target.courseUnitId, target.classGroupNo
            )
        }
    }.flatMap(_._2).toSeq
  }

  /**
  * When the registration data and RunnerState are loaded
  * and stored, the runner can become online and start handling requests
  */
  def online: Receive = {
    case MessageEnvelope(_, message) => message match {
      case SendState(channelBroadcaster, studentsChannel) =>
        channelBroadcaster ! ChannelBroadcaster.Unicast(state.registrationData.currentState, studentsChannel)

      case _: GetParticipants =>
        sender() ! state.participantsCounts

      case GetWantExchange(userId) =>
        sender() ! wantExchanges(userId)

      case _: GetRegistrationsData =>
        sender() ! state.registrationData

      // The place is given back once the database has removed the student from the group; the
      // student's other course units stay.
      case ActionCompleted(UnRegistrationAction(userId, key, _)) =>
        state = state.copy(
          participantsCounts = updateMap(state.participantsCounts, key.courseUnitId, key.classGroupNo, _ - 1),
          freePlaces = updateMap(state.freePlaces, key.courseUnitId, key.classGroupNo, _ + 1),
          participants = state.participants + (userId -> (state.participants.getOrElse(userId, Map()) - key.courseUnitId))
        )

      // Registrations and exchanges counted their places before the database step.
      case _: ActionCompleted =>

      // A place taken for an action that the database then refused is given back.
      case ActionFailed(RegistrationAction(_, key, _, _, _)) =>
        takePlaces(key, -1)

      case ActionFailed(ExchangeAction(_, source, target, _, _, _)) =>
        takePlaces(source, 1)
        takePlaces(target, -1)

      // An action sent without the worker that translates it gets one, which replies to its sender.
      case TokenDirectRegistrationAction(_, userId, tokenAction) =>
        context.actorOf(Props(classOf[TokenDirectRegistrationWorker], userId, tokenAction, sender(), database))

      case action: DirectAction =>
        implicit val executionContext: ExecutionContext = context.dispatcher
        // sender() is read now, while the message is handled, so the Ack or failure (such as
        // ClassGroupLimitE) goes to this caller rather than to replyTo.
        processAction(action) pipeTo sender()

      case AbandonAction(ExchangeAction(userId, sourceGroupKey, targetGroupKey, _, _, _)) =>
        state = state.copy(exchange = state.exchange.remove(userId, sourceGroupKey, targetGroupKey))
        sender() ! Ack

      case _ =>
        log.info("_______________________")
        log.info(s"|  id=$thisRegistrationId")
        log.info(s"|  ${state.registrationData.registrationType}")
        log.info(s"|  $message")
        log.info(s"|  ${sender()}")
    }
  }

  private def processAction(action: DirectAction)(implicit executionContext: ExecutionContext): Future[Ack] = {
    // An unknown course unit or group fails the future instead of the runner.
    val f = Future.fromTry(Try(action match {
      case action: RegistrationAction => processRegisterAction(action)
      case action: UnRegistrationAction => processUnRegisterAction(action)
      case action: ExchangeAction => processExchangeAction(action)
      case _ => Future.failed(new Exception("Invalid action"))
    })).flatMap(identity)

    // ActionCompleted goes to self, in its envelope, only when the database step succeeds. The
    // caller still receives the unmapped result f.
    f map { _ => MessageEnvelope(thisRegistrationId, ActionCompleted(action)) } pipeTo self

    f
  }

  def executeExchange(userId: UserId, sourceClassGroupKey: ClassGroupKey,
                      targetClassGroupKey: ClassGroupKey): Future[Ack] = {
    state = state.copy(exchange = state.exchange.removeAll(userId, sourceClassGroupKey, targetClassGroupKey))
    // This throws if the target course unit has no token entry. Without a current round the
    // exchange is not limited to entitled students.
    val tokens = state.courseUnitsTokens(targetClassGroupKey.courseUnitId)

    database.exchangeStudentBetweenClassGroups(userId,
      sourceClassGroupKey.courseUnitId, sourceClassGroupKey.classGroupNo,
      targetClassGroupKey.courseUnitId, targetClassGroupKey.classGroupNo,
      tokens._1, tokens._2, false, state.registrationData.currentRound.exists(_.isOnlyEntitled)
    )
  }

  def processExchangeAction(action: ExchangeAction)(implicit executionContext: ExecutionContext): Future[Ack] = {
    // An exchange runs at once only when the target group has a free place. Otherwise it is
    // recorded as wanted and may complete as part of a cycle.
    if (state.freePlaces(action.targetGroupKey.courseUnitId)(action.targetGroupKey.classGroupNo) > 0) {
      // The student's place moves from the source group to the target, as registrations count it.
      takePlaces(action.sourceGroupKey, -1)
      takePlaces(action.targetGroupKey, 1)
      executeExchange(action.userId, action.sourceGroupKey, action.targetGroupKey)
        .andThen { case Failure(_) => self ! MessageEnvelope(thisRegistrationId, ActionFailed(action)) }
    } else {
      state = state.copy(exchange = state.exchange.add(action.userId, action.sourceGroupKey, action.targetGroupKey))

      state.exchange.getCycle(action.targetGroupKey) match {
        case None =>
          Future.successful(Ack)
        case Some(cycle) =>
          // All exchanges in the cycle start together with no ordering. The result fails if any
          // single exchange fails.
          Future.sequence {
            cycle.map {
              // Cycle entries hold the target key before the source key, the reverse of
              // executeExchange's parameter order.
              case (userId, (targetClassGroupKey, sourceClassGroupKey)) =>
                executeExchange(userId, sourceClassGroupKey, targetClassGroupKey)
            }
          } map { _ => Ack }
      }
    }
  }

  private def processUnRegisterAction(action: UnRegistrationAction): Future[Ack] = {
    // The place is counted free when the unregistration has completed.
    database.unregisterStudentFromClassGroup(
      action.userId, action.key.courseUnitId, action.key.classGroupNo,
      state.registrationData.currentRound.exists(_.isOnlyEntitled)
    )
  }

  /**
   * If the course unit or group is missing, the map is returned unchanged. Values are not clamped,
   * so counts can go below zero.
   */
  private def updateMap(map: Map[CourseUnitId, Map[ClassGroupNo, Int]], courseUnitId: CourseUnitId,
                        classGroupNo: ClassGroupNo, updateFunc: Int => Int): Map[CourseUnitId, Map[ClassGroupNo, Int]] = {
    val value = map
      .get(courseUnitId)
      .flatMap(_.get(classGroupNo))
      .map(updateFunc)

    value
      .map(value => map + (courseUnitId -> (map(courseUnitId) + (classGroupNo -> value))))
      .getOrElse(map)
  }

  /**
   * Counts n more participants of the group and n fewer free places.
   */
  private def takePlaces(key: ClassGroupKey, n: Int): Unit =
    state = state.copy(
      participantsCounts = updateMap(state.participantsCounts, key.courseUnitId, key.classGroupNo, _ + n),
      freePlaces = updateMap(state.freePlaces, key.courseUnitId, key.classGroupNo, _ - n)
    )

  private def processRegisterAction(action: RegistrationAction)(implicit executionContext: ExecutionContext): Future[Ack] = {
    // The check is <= 0, so groups with negative free places also reject registrations.
    if (state.freePlaces(action.classGroupKey.courseUnitId)(action.classGroupKey.classGroupNo) <= 0) {
      Future.failed(new ClassGroupLimitE())
    } else {
      val participantsCounts =
        updateMap(state.participantsCounts, action.classGroupKey.courseUnitId, action.classGroupKey.classGroupNo, _ + 1)
      val freePlaces =
        updateMap(state.freePlaces, action.classGroupKey.courseUnitId, action.classGroupKey.classGroupNo, _ - 1)
      state = state.copy(participantsCounts = participantsCounts, freePlaces = freePlaces)

      database.registerStudentToClassGroup(
        action.userId, action.classGroupKey.courseUnitId, action.classGroupKey.classGroupNo,
        action.courseUnitTokens.tokenTypeId, action.courseUnitTokens.count, false,
        action.courseLink.map(_.programmeStudentId),
        action.courseLink.flatMap(_.stageStudentId)
      ).andThen { case Failure(_) => self ! MessageEnvelope(thisRegistrationId, ActionFailed(action)) }
    }
  }
}
object DirectTokenRegistrationRunner {
  /**
  * Envelope for every request message, it must contain registrationId
  * which determines that runner will be created for this registration.
  */
  case class MessageEnvelope[T](registrationId: RegistrationId, message: T)

  /**
  * Direct actions
  */
  sealed trait DirectAction {
    val userId: UserId
    val replyTo: ActorRef
  }

  case class ExchangeAction(userId: UserId, sourceGroupKey: ClassGroupKey, targetGroupKey: ClassGroupKey,
                            courseUnitTokens: Option[CourseUnitTokens],
                            courseLink: Option[CourseLink], replyTo: ActorRef) extends DirectAction

  case class RegistrationAction(userId: UserId, classGroupKey: ClassGroupKey, courseUnitTokens: CourseUnitTokens,
                                courseLink: Option[CourseLink], replyTo: ActorRef) extends DirectAction

  case class UnRegistrationAction(userId: UserId, key: ClassGroupKey, replyTo: ActorRef) extends DirectAction

  case class ActionCompleted(action: DirectAction)

  case class ActionFailed(action: DirectAction)

  /**
  * Exceptional action, only for abandoning exchange
  */
  case class AbandonAction(action: DirectAction)

  /**
  * Runner name, used as the sharding type name
  */
  val name = "DirectTokenRegistrationRunner"

  /**
  * Runner will be sharded on numberOfShards shards
  */
  val numberOfShards = 10

  val extractMessageId: ShardRegion.ExtractEntityId = {
    // Both message kinds use registrationId.value as the entity id, so they reach the same runner.
    // Actions are forwarded in an envelope too.
    case cmd: TokenDirectRegistrationAction => (cmd.registrationId.value, MessageEnvelope(cmd.registrationId, cmd))
    case MessageEnvelope(registrationId, payload) => (registrationId.value, MessageEnvelope(registrationId, payload))
  }

  /**
   * A negative hashCode gives a negative remainder, so shard ids range from "-9" to "9".
   */
  val registrationId2ShardId = (registrationId: RegistrationId) => (registrationId.value.hashCode % numberOfShards).toString

  val extractShardId: ShardRegion.ExtractShardId = {
    case cmd: TokenDirectRegistrationAction => registrationId2ShardId(cmd.registrationId)
    case MessageEnvelope(registrationId, _) => registrationId2ShardId(registrationId)
    // The entity id must parse as a Long, or toLong throws NumberFormatException.
    case ShardRegion.StartEntity(entityId) => (entityId.toLong % numberOfShards).toString
  }

  /**
   * Call this only after initDirectRegistrations has started the region on this system.
   */
  def getRegion()(implicit system: ActorSystem): ActorRef = ClusterSharding(system).shardRegion(name)

  def initDirectRegistrations(system: ActorSystem, database: Database, dataStorage: DataStorage, actorLookup: ActorLookup) {
    ClusterSharding(system).start(
      typeName = name,
      entityProps = Props(classOf[DirectTokenRegistrationRunner], database, dataStorage, actorLookup),
      settings = ClusterShardingSettings(system),
      extractEntityId = extractMessageId,
      extractShardId = extractShardId
    )
  }

  case class SendState(channelBroadcaster: ActorRef, studentsChannel: ActorRef)
  case class GetParticipants()
  case class GetWantExchange(userId: UserId)
  case class GetRegistrationsData()
}
