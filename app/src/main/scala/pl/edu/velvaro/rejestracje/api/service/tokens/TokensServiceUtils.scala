/*
 * Builds the token API's response objects from database rows, stored registration state and the
 * stats runner. Each public method loads its rows in a for over futures, so the loads run one
 * after another, then maps them into TokensServiceData case classes, pairing Polish and English
 * text into LangDict. getRounds, getCourseUnits and getClassGroups assemble the nested parts of a
 * registration, and the make helpers convert single rows. Nothing is cached between calls; a
 * failing load or a missing map key fails the returned future.
 */
package pl.edu.velvaro.rejestracje.api.service.tokens

import scala.concurrent.{ExecutionContext, Future}

import akka.actor.{ActorNotFound, ActorRefFactory}
import akka.util.Timeout

import pl.edu.velvaro.rejestracje.api.service.tokens.TokensServiceData._
import pl.edu.velvaro.rejestracje.core.ActorLookup
import pl.edu.velvaro.rejestracje.core.Common.{CourseEditionKey, LangDict}
import pl.edu.velvaro.rejestracje.core.database.{Database, RowTypes}
import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import pl.edu.velvaro.rejestracje.core.runner.RegistrationState
import pl.edu.velvaro.rejestracje.core.storage.{DataStorage, TokenRegistrationsStorage}
import pl.edu.velvaro.rejestracje.core.storage.RegistrationStatesStorage.TokenRegistrationCapabilities
import pl.edu.velvaro.rejestracje.core.utils.Utils.MapWithTransformValues

/**
 * Takes its three sources in the constructor and keeps no state of its own.
 */
class TokensServiceUtils(
    database: Database,
    dataStorage: DataStorage,
    actorLookup: ActorLookup
)(implicit executionContext: ExecutionContext) {

    /**
     * The epoch is the one the registration's state carried to the client (a direct registration
     * always reports 0); as for the capabilities, an epoch newer than the stored one is rejected.
     */
    def getTokenRegistration(registrationId: RegistrationId, epoch: Int): Future[TokenRegistration] = {
        // checkEpoch runs first, so a rejected epoch fails the request before anything else is
        // loaded.
        for {
            _ <- checkEpoch(registrationId, epoch)
            registration <- database.loadRegistration(registrationId)
            // Token types are loaded once and handed to getRounds and getCourseUnits to name each
            // token type.
            tokenTypes <- database.loadTokenTypes()
            rounds <- getRounds(registrationId, tokenTypes)
            courses <- database.loadRegistrationCourses(registrationId)
            courseUnits <- getCourseUnits(registrationId, tokenTypes)
            coursesGroups <- database.loadRegistrationCoursesGroups(registrationId)
            tokenPrices <- database.loadTokenPrices(registrationId)
        } yield TokenRegistration(
            courses = courses.map { case (courseInRegistration, course, term, test) =>
                // The same CourseEditionKey looks up both units and course groups; an edition
                // missing from either map gets an empty set.
                val courseEditionKey = CourseEditionKey(course.id, term.id)
                SimpleCourse(
                    courseId = course.id,
                    courseUnits = courseUnits.getOrElse(courseEditionKey, Set.empty),
                    coursesGroups = coursesGroups.getOrElse(courseEditionKey, Set.empty).map(_.id),
                    facultyId = course.facultyId,
                    fromDate = courseInRegistration.fromDate,
                    lowerLimit = courseInRegistration.lowerLimit,
                    name = LangDict(course.namePL, course.nameEN),
                    status = courseInRegistration.status,
                    term = makeTerm(term),
                    test = test.map(makeTest)
                )
            },
            coursesGroups = coursesGroups.values.flatten.map { coursesGroup =>
                // Groups of all editions are flattened; a group listed under two editions gives
                // equal values, which toSet keeps once.
                CoursesGroup(LangDict(coursesGroup.descriptionPL, coursesGroup.descriptionEN), coursesGroup.id)
            }.toSet,
            description = LangDict(registration.descriptionPL, registration.descriptionEN),
            id = registration.id,
            isLinkMandatory = registration.isLinkMandatory,
            message = LangDict(registration.messagePL, registration.messageEN),
            rounds = rounds,
            shortDescription = LangDict(registration.shortDescriptionPL),
            status = registration.status,
            // Map.apply throws NoSuchElementException for a token type missing from the token types.
            tokenPrices = tokenPrices.map { case (tokenTypeId, price) =>
                TokenPrice(LangDict(tokenTypes(tokenTypeId).descriptionPL), tokenTypes(tokenTypeId).isActive, price, tokenTypeId)
            }.toSet,
            registrationType = registration.registrationType
        )
    }

    /**
     * Unlike getTokenRegistration, this skips the epoch check and the courses and adds the
     * registration's faculty; its rounds go out as a Set.
     */
    def getSimpleTokenRegistration(registrationId: RegistrationId): Future[SimpleTokenRegistration] = {
        for {
            registration <- database.loadRegistration(registrationId)
            tokenTypes <- database.loadTokenTypes()
            rounds <- getRounds(registrationId, tokenTypes)
            // The faculty is loaded by the id on the registration row, so this load waits for the
            // first one.
            faculty <- database.loadFaculty(registration.facultyId)
        } yield SimpleTokenRegistration(
            description = LangDict(registration.descriptionPL, registration.descriptionEN),
            id = registration.id,
            isLinkMandatory = registration.isLinkMandatory,
            message = LangDict(registration.messagePL, registration.messageEN),
            rounds = rounds.toSet,
            shortDescription = LangDict(registration.shortDescriptionPL),
            status = registration.status,
            faculty = makeFaculty(faculty),
            registrationType = registration.registrationType
        )
    }

    /**
     * Fails with NoSuchElementException when the course edition is not in the registration.
     */
    def getCourse(registrationId: RegistrationId, courseId: CourseId, termId: TermId): Future[Course] = {
        // Built once for the unit and group lookups in the yield.
        val courseEditionKey = CourseEditionKey(courseId, termId)
        for {
            (courseInRegistration, course, term, test) <- database.loadRegistrationCourses(registrationId).map(
                _.find { case (courseInRegistration, _, _, _) =>
                    // Both ids must match; an edition of the same course in another term is not
                    // this one.
                    courseInRegistration.courseId == courseId && courseInRegistration.termId == termId
                }.get
            )
            (courseEdition, reportType, language) <- database.loadCourseEdition(courseId, termId)
            // Credit rows of this edition, with and without a programme.
            credits <- database.loadCourseCredits(courseId, termId)
            tokenTypes <- database.loadTokenTypes()
            // Units are built for the whole registration and only this edition's entry is used.
            courseUnits <- getCourseUnits(registrationId, tokenTypes)
            coursesGroups <- database.loadRegistrationCoursesGroups(registrationId)
        } yield Course(
            bibliography = LangDict(course.bibliographyPL, course.bibliographyEN),
            courseId = courseId,
            courseUnits = courseUnits.getOrElse(courseEditionKey, Set.empty),
            coursesGroups = coursesGroups.getOrElse(courseEditionKey, Set.empty).map(_.id),
            // Credits without a programme are the default ones.
            credits = CourseCredits(
                default = credits.find(_.programmeId.isEmpty).map(_.quantity),
                programmes = credits.collect {
                    // E.g. rows (no programme, 5) and (programme P, 6) give default Some(5) and
                    // programmes Map(P -> 6); toMap keeps one value per programme.
                    case RowTypes.CourseCredits(_, _, Some(programmeId), quantity, _, _) => programmeId -> quantity
                }.toMap
            ),
            description = LangDict(course.descriptionPL, course.descriptionEN),
            facultyId = course.facultyId,
            fromDate = courseInRegistration.fromDate,
            language = language.map(language => Language(language.id, LangDict(language.namePL, language.nameEN))),
            lowerLimit = courseInRegistration.lowerLimit,
            name = LangDict(course.namePL, course.nameEN),
            notes = LangDict(courseEdition.notesPL, courseEdition.notesEN),
            registrationId = registrationId,
            reportType = ReportType(LangDict(reportType.descriptionPL, reportType.descriptionEN), reportType.id),
            shortDescription = LangDict(course.shortDescriptionPL, course.shortDescriptionEN),
            status = courseInRegistration.status,
            term = makeTerm(term),
            test = test.map(makeTest)
        )
    }

    /**
     * One entry per token row of the student; spent ones are the archival ones (less purchased)
     * and those of paid class groups, as the registration writes count them.
     */
    def getStudentTokens(userId: UserId): Future[Set[StudentTokens]] = {
        // The loaders take a set of users, so the one user is wrapped in a one-element set.
        val userIds = Set(userId)
        for {
            studentsTokens <- database.loadStudentsTokens(userIds)
            archivalTokens <- database.loadArchivalTokens(userIds)
            spentTokens <- database.loadSpentTokens(userIds)
            purchasedTokens <- database.loadPurchasedTokens(userIds)
            tokenTypes <- database.loadTokenTypes()
        } yield studentsTokens.map { studentTokens =>
            // Map.apply: a token type missing from the token types fails the future with
            // NoSuchElementException.
            val tokenType = tokenTypes(studentTokens.tokenTypeId)
            def count(tokens: Map[UserId, Map[TokenTypeId, Int]]) =
                // A user or token type absent from a count map counts as 0.
                tokens.getOrElse(userId, Map.empty[TokenTypeId, Int]).getOrElse(studentTokens.tokenTypeId, 0)
            // E.g. 2 archival and 3 spent tokens of this type give spent 5, with purchased
            // reported on its own.
            StudentTokens(
                description = LangDict(tokenType.descriptionPL),
                isActive = tokenType.isActive,
                isCancelled = studentTokens.isCancelled,
                limit = studentTokens.limit,
                purchased = count(purchasedTokens),
                spent = count(archivalTokens) + count(spentTokens),
                tokenTypeId = studentTokens.tokenTypeId
            )
        }
    }

    def getProgrammeStudents(userId: UserId): Future[Set[ProgrammeStudent]] = {
        // Rows come as five-element tuples: programme student, programme, optional faculty,
        // optional stage student and optional stage.
        database.loadProgrammesStudents(userId) map { rows =>
            // Grouped by the whole programme student row, so each programme student becomes one
            // entry and its other columns are gathered from its rows.
            rows.groupBy(_._1).map { case (programmeStudent, programmeRows) =>
                // The programme is taken from the group's first row; groupBy never yields an empty
                // group, so head cannot fail.
                val programme = programmeRows.head._2
                ProgrammeStudent(
                    id = programmeStudent.id,
                    programme = Programme(
                        LangDict(programme.descriptionPL, programme.descriptionEN),
                        programmeRows.flatMap(_._3).map(makeFaculty),
                        programme.id
                    ),
                    stages = programmeRows.flatMap { case (_, _, _, stageStudent, stage) =>
                        // Only rows with both a stage student and a stage give a StageStudent;
                        // e.g. a row with a faculty but no stage adds only the faculty.
                        for (stageStudent <- stageStudent; stage <- stage) yield StageStudent(makeStage(stage), stageStudent.status)
                    },
                    status = programmeStudent.status
                )
            }.toSet
        }
    }

    /**
     * Registered class groups come from the database, wishes from the storage (none stored means
     * no wishes). Class groups not paid with a token type are left out.
     */
    def getStudentTokenRegistration(
        userId: UserId, registrationId: RegistrationId
    ): Future[StudentTokenRegistration] = {
        for {
            // Only NoSuchElementException becomes empty wishes; any other storage failure fails
            // the request.
            wishes <- dataStorage.loadStudentTokenRegistration(userId, registrationId) recover {
                case _: NoSuchElementException => TokenRegistrationsStorage.StudentTokenRegistration.empty
            }
            // Each row pairs a participant with its course unit, its course and an optional
            // registration id.
            classGroups <- database.loadStudentClassGroups(userId)
            courseLinks <- database.loadCourseLinks(userId)
        } yield {
            val registered = classGroups.collect {
                // The backquotes match the row's registration id against the argument; e.g. a row
                // of another registration, or one with no token type, is dropped.
                case (participant, courseUnit, _, Some(`registrationId`)) if participant.tokenTypeId.isDefined =>
                    (participant, courseUnit)
            }
            StudentTokenRegistration(
                registered = registered.groupBy { case (_, courseUnit) =>
                    CourseEditionKey(courseUnit.courseId, courseUnit.termId)
                }.map { case (courseEditionKey, rows) =>
                    // Registered units are grouped per course edition, each with that edition's
                    // course links, or none.
                    StudentTokenCourseEditionRegistered(
                        courseId = courseEditionKey.courseId,
                        termId = courseEditionKey.termId,
                        courseLinks = courseLinks.getOrElse(courseEditionKey, Set.empty),
                        courseUnits = rows.map { case (participant, _) =>
                            StudentTokenCourseUnitRegistered(
                                courseUnitId = participant.courseUnitId,
                                classGroupNo = participant.classGroupNo,
                                isWantUnregister = wishes.wantUnregister.get(participant.courseUnitId).contains(participant.classGroupNo),
                                tokenTypeId = participant.tokenTypeId.get,
                                spentTokens = participant.tokensSpent.getOrElse(0),
                                purchasedTokens = makePurchasedTokens(participant),
                                registrationUserId = participant.registrationUserId
                            )
                        }.toSet
                    )
                }.toSet,
                wantRegister = wishes.wantRegister.map { case (courseEditionKey, courseEdition) =>
                    // Stored wishes per course edition; each unit pair becomes a
                    // StudentTokenCourseUnitWantRegister through tupled.
                    StudentTokenCourseEditionWantRegister(
                        courseId = courseEditionKey.courseId,
                        termId = courseEditionKey.termId,
                        courseLink = courseEdition.courseLink,
                        courseUnits = courseEdition.courseUnits.map(StudentTokenCourseUnitWantRegister.tupled).toSet
                    )
                }.toSet,
                wantExchange = wishes.wantExchange
            )
        }
    }

    /**
     * Archival registrations first, then the current class groups paid with a token type; the
     * spent tokens of an archival one are, as in the token accounting, those not purchased.
     */
    def getStudentTokenRegistered(userId: UserId): Future[Seq[StudentTokenRegistered]] = {
        for {
            // Archival rows come first in the result; the current class groups follow in the order
            // a Map yields them.
            archivalRegistrations <- database.loadArchivalTokenRegistrations(userId)
            classGroups <- database.loadStudentClassGroups(userId)
        } yield archivalRegistrations.map { archival =>
            StudentTokenRegistered(
                courseId = archival.courseId,
                termId = archival.termId,
                courseUnitId = None,
                classGroupNo = None,
                courseName = LangDict(archival.courseNamePL),
                tokenTypeId = archival.tokenTypeId,
                spentTokens = archival.tokensSpent - archival.tokensPurchased.getOrElse(0),
                purchasedTokens = archival.tokensPurchased.map(StudentPurchasedTokens(_, archival.tokensPurchasedPrice, archival.isPaid)),
                registrationId = None,
                registrationUserId = None
            )
        } ++ classGroups.groupBy { case (participant, _, _, _) =>
            // A class group comes once for each registration holding its course edition; one is kept.
            (participant.courseUnitId, participant.classGroupNo)
        }.values.map(_.head).collect {
            // Runs after the deduplication, so the first row of a class group, in loaded order,
            // supplies its registrationId.
            case (participant, courseUnit, course, registrationId) if participant.tokenTypeId.isDefined =>
                StudentTokenRegistered(
                    courseId = Some(course.id),
                    termId = Some(courseUnit.termId),
                    courseUnitId = Some(participant.courseUnitId),
                    classGroupNo = Some(participant.classGroupNo),
                    courseName = LangDict(course.namePL, course.nameEN),
                    tokenTypeId = participant.tokenTypeId.get,
                    spentTokens = participant.tokensSpent.getOrElse(0),
                    purchasedTokens = makePurchasedTokens(participant),
                    registrationId = registrationId,
                    registrationUserId = participant.registrationUserId
                )
        }
    }

    def getTokenRegistrationCapabilities(
        registrationId: RegistrationId, epoch: Int
    ): Future[TokenRegistrationCapabilities] = {
        // Unlike checkEpoch, a missing state is not turned into epoch 0; the load's failure is the
        // request's.
        for (tokenRegistrationState <- dataStorage.loadTokenRegistrationState(registrationId)) yield {
            // An epoch newer than the stored one is rejected. Equal or older epochs are accepted.
            if (epoch > tokenRegistrationState.epoch) {
                throw new IllegalArgumentException("Bad epoch")
            }
            tokenRegistrationState.state match {
                // Option.get: a micro round state without capabilities fails with
                // NoSuchElementException.
                case RegistrationState.MicroRound => tokenRegistrationState.capabilities.get
                case _ =>
                    // Any other state fails the request with IllegalStateException; throwing
                    // inside the map turns it into a failed future.
                    throw new IllegalStateException(
                        "Capabilities are only defined during Micro Round"
                    )
            }
        }
    }

    /**
     * Asked of the stats worker of the registration's runner.
     */
    def getTokenRegistrationStats(
        registrationId: RegistrationId
    )(implicit actorRefFactory: ActorRefFactory, timeout: Timeout): Future[TokenRegistrationStats] = {
        // Only registrations resolved in micro rounds have a runner, and with it stats.
        actorLookup.askTokenStatsRunner(registrationId.value).recover {
            // Only a missing runner is mapped; an expired ask or another failure passes through
            // unchanged. TokensService supplies the implicit factory and timeout from its
            // ActorSystem and ServiceBase's timeout.
            case _: ActorNotFound => throw new NoSuchElementException(s"No stats of registration $registrationId")
        }
    }

    /**
     * E.g. with a stored epoch of 3, epochs 3 and below pass and 4 fails with
     * IllegalArgumentException; with no stored state only 0 and below pass.
     */
    protected def checkEpoch(registrationId: RegistrationId, epoch: Int): Future[Unit] = {
        // A registration with no stored state is at epoch 0, as its runner starts it.
        dataStorage.loadTokenRegistrationState(registrationId).map(_.epoch).recover {
            // Only a missing state is read as 0; other storage failures fail the check.
            case _: NoSuchElementException => 0
        } map { storedEpoch =>
            if (epoch > storedEpoch) {
                throw new IllegalArgumentException("Bad epoch")
            }
        }
    }

    /**
     * Sorted by start (then id), so that nextRound finds the nearest upcoming round.
     */
    protected def getRounds(
        registrationId: RegistrationId, tokenTypes: Map[TokenTypeId, RowTypes.TokenType]
    ): Future[Seq[TokenRegistrationRound]] = {
        database.loadRegistrationRounds(registrationId) flatMap { rounds =>
            // E.g. A starting at 10:00 with id 7, B at 10:00 with id 3 and C at 9:00 give C, B, A;
            // Future.traverse keeps that order in its result.
            Future.traverse(rounds.toSeq.sortBy(round => (round.dateFrom.getMillis, round.id.value))) { round =>
                // One token load per round, giving the count of each token type for that round.
                database.loadRegistrationRoundTokens(round.id) map { tokens =>
                    TokenRegistrationRound(
                        dateFrom = round.dateFrom,
                        dateTo = round.dateTo,
                        firstRoundCalibration = round.firstRoundCalibration,
                        hasPriorities = round.hasPriorities,
                        id = round.id,
                        isDedicated = round.isDedicated,
                        isExchange = round.isExchange,
                        isOnlyEntitled = round.isOnlyEntitled,
                        microBreakLength = round.microBreakLength,
                        microRoundLength = round.microRoundLength,
                        name = LangDict(round.namePL, round.nameEN),
                        preferencesLimit = round.preferencesLimit,
                        registrationId = round.registrationId,
                        tokens = tokens.map { case (tokenTypeId, count) => makeTokens(tokenTypeId, count, tokenTypes) }.toSet
                    )
                }
            }
        }
    }

    protected def getCourseUnits(
        registrationId: RegistrationId, tokenTypes: Map[TokenTypeId, RowTypes.TokenType]
    ): Future[Map[CourseEditionKey, Set[CourseUnit]]] = {
        for {
            // Rows pair each course unit with its class type and its token rows.
            courseUnits <- database.loadRegistrationCourseUnits(registrationId)
            // Class groups are loaded for the whole registration and keyed by course unit id.
            classGroups <- getClassGroups(registrationId)
        } yield courseUnits.groupBy { case (courseUnit, _, _) =>
            // Units are grouped by their course edition, the key the callers look up.
            CourseEditionKey(courseUnit.courseId, courseUnit.termId)
        } transformValues {
            _.map { case (courseUnit, classType, tokens) =>
                // A unit with no class groups gets an empty set; a token type missing from
                // tokenTypes fails the future in makeTokens.
                CourseUnit(
                    classGroups = classGroups.getOrElse(courseUnit.id, Set.empty),
                    classType = ClassType(LangDict(classType.descriptionPL, classType.descriptionEN), classType.id),
                    hourCount = courseUnit.hourCount,
                    id = courseUnit.id,
                    tokens = tokens.map(tokens => makeTokens(tokens.tokenTypeId, tokens.count, tokenTypes))
                )
            }
        }
    }

    protected def getClassGroups(registrationId: RegistrationId): Future[Map[CourseUnitId, Set[ClassGroup]]] = {
        for {
            // Groups, dedications, lecturers and weekly meetings are loaded separately and joined
            // in memory by class group.
            classGroups <- database.loadRegistrationClassGroups(registrationId)
            dedications <- database.loadClassGroupsDedications(registrationId)
            lecturers <- database.loadClassGroupsLecturers(registrationId)
            weeklyMeetings <- database.loadClassGroupsWeeklyMeetings(registrationId)
        } yield {
            // Dedication, lecturer and meeting rows are keyed by (course unit id, class group
            // number), the same pair built at the end from each class group.
            val dedicationsOfGroups = dedications.groupBy(row => (row._1.courseUnitId, row._1.classGroupNo)) transformValues {
                _.map { case (dedication, faculty, programme, stage) =>
                    // The faculty, programme and stage of a dedication are each optional.
                    ClassGroupDedication(
                        faculty = faculty.map(makeFaculty),
                        programme = programme.map(programme =>
                            SimpleProgramme(LangDict(programme.descriptionPL, programme.descriptionEN), programme.id)),
                        sex = dedication.sex,
                        stage = stage.map(makeStage)
                    )
                }
            }
            val lecturersOfGroups = lecturers.groupBy(row => (row._1.courseUnitId, row._1.classGroupNo)) transformValues {
                _.map { case (_, user, titleBefore, titleAfter) =>
                    // Named arguments for the titles, since User's parameter order puts titleAfter
                    // before titleBefore.
                    User(user.firstName, user.id, user.lastName, titleAfter = titleAfter, titleBefore = titleBefore)
                }
            }
            val weeklyMeetingsOfGroups = weeklyMeetings.groupBy(row => (row._1.courseUnitId, row._1.classGroupNo)) transformValues {
                _.map { case (weeklyMeeting, room, building, address, weeklyMeetingOption) =>
                    // A room is given only when both the room and its building are present, e.g. a
                    // room row without a building gives room None; the address stays optional.
                    ClassGroupWeeklyMeeting(
                        frequency = weeklyMeeting.frequency,
                        room = for (room <- room; building <- building) yield Room(
                            building = Building(
                                address = address.map(address =>
                                    Address(address.city, address.houseNumber, address.placeNumber, address.street)),
                                id = building.id,
                                latitude = building.latitude,
                                longitude = building.longitude,
                                name = LangDict(building.namePL, building.nameEN)
                            ),
                            id = room.id,
                            number = room.number
                        ),
                        weeklyMeetingOption = weeklyMeetingOption.map(option =>
                            WeeklyMeetingOption(option.day, option.hourBegin, option.hourEnd, option.minuteBegin, option.minuteEnd))
                    )
                }
            }
            // Groups with no dedications, lecturers or meetings get empty sets.
            classGroups.groupBy(_.courseUnitId) transformValues {
                _.map { classGroup =>
                    val classGroupKey = (classGroup.courseUnitId, classGroup.number)
                    ClassGroup(
                        capacity = classGroup.capacity,
                        dedications = dedicationsOfGroups.getOrElse(classGroupKey, Set.empty),
                        description = LangDict(classGroup.descriptionPL, classGroup.descriptionEN),
                        lecturers = lecturersOfGroups.getOrElse(classGroupKey, Set.empty),
                        number = classGroup.number,
                        weeklyMeetings = weeklyMeetingsOfGroups.getOrElse(classGroupKey, Set.empty)
                    )
                }
            }
        }
    }

    protected def makeTokens(tokenTypeId: TokenTypeId, count: Int, tokenTypes: Map[TokenTypeId, RowTypes.TokenType]): Tokens =
        // Count first, then the token type's Polish description; an unknown token type id throws
        // NoSuchElementException.
        Tokens(count, LangDict(tokenTypes(tokenTypeId).descriptionPL), tokenTypeId)

    protected def makePurchasedTokens(participant: RowTypes.ClassGroupParticipant): Option[StudentPurchasedTokens] =
        // None when nothing was purchased; a missing isPaid counts as unpaid, e.g. Some(2) with no
        // isPaid gives count 2 and isPaid false.
        participant.tokensPurchased.map { count =>
            StudentPurchasedTokens(count, participant.tokensPurchasedPrice, participant.isPaid.getOrElse(false))
        }

    protected def makeFaculty(faculty: RowTypes.Faculty): Faculty =
        Faculty(LangDict(faculty.descriptionPL, faculty.descriptionEN), faculty.id)

    protected def makeStage(stage: RowTypes.Stage): Stage =
        Stage(LangDict(stage.descriptionPL, stage.descriptionEN), stage.id)

    protected def makeTerm(term: RowTypes.Term): Term =
        Term(LangDict(term.descriptionPL, term.descriptionEN), term.id)

    protected def makeTest(test: RowTypes.Test): Test =
        // Test's apply takes the id before the name, unlike the other helpers.
        Test(test.id, LangDict(test.namePL, test.nameEN))
}
