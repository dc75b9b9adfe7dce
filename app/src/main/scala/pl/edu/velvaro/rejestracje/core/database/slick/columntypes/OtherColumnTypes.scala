/*
 * Supplies column types for Joda date-times and durations, plus bind-parameter setters that let
 * the id wrapper types be interpolated into plain SQL.
 */
package pl.edu.velvaro.rejestracje.core.database.slick.columntypes

import java.sql.Timestamp

import org.joda.time.{DateTime, Duration}
import slick.jdbc.SetParameter

import pl.edu.velvaro.rejestracje.core.Common.{LongAnyVal, StringAnyVal}
import pl.edu.velvaro.rejestracje.core.database.slick.DatabaseProfile

/**
 * Joda times as SQL timestamps, durations as milliseconds, and the id types as bind parameters
 * of plain SQL.
 */
trait OtherColumnTypes {
  this: DatabaseProfile =>

  import profile.api._

  /**
   * Stored through epoch milliseconds; reading builds the DateTime in the JVM's default zone, so
   * the written value's zone is not kept.
   */
  implicit lazy val dateTimeColumnType: BaseColumnType[DateTime] =
    MappedColumnType.base[DateTime, Timestamp](dateTime => new Timestamp(dateTime.getMillis), timestamp => new DateTime(timestamp.getTime))

  implicit lazy val durationColumnType: BaseColumnType[Duration] =
    MappedColumnType.base[Duration, Long](_.getMillis, new Duration(_))

  /**
   * Generic over the subtype, so one definition covers every LongAnyVal id, binding id.value as a
   * long.
   */
  implicit def longAnyValSetParameter[T <: LongAnyVal]: SetParameter[T] =
    SetParameter((id, parameters) => parameters.setLong(id.value))

  implicit def stringAnyValSetParameter[T <: StringAnyVal]: SetParameter[T] =
    SetParameter((id, parameters) => parameters.setString(id.value))
}
