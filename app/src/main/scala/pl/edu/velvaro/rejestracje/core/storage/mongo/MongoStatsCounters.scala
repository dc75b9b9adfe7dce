package pl.edu.velvaro.rejestracje.core.storage.mongo

import reactivemongo.api.collections.default.BSONCollection
import reactivemongo.bson.{BSONDocument, BSONInteger, BSONNumberLike, BSONValue}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Registration stats are kept as one document per exam or token registration, its counters
 * nested under "stats" by two numeric keys (exam group and slot, or course unit and class group):
 * {"stats": {"<key1>": {"<key2>": {"<counter>": n}}}}.
 */
object MongoStatsCounters {
  val WantRegister = "wantRegisterCount"
  val WantExchangeIn = "wantExchangeInCount"
  val WantExchangeOut = "wantExchangeOutCount"
  val WantUnregister = "wantUnregisterCount"
  val Registered = "registered"

  /** Counts each (key1, key2, counter) occurrence. */
  def countersDoc(counts: Seq[(Long, Long, String)]): BSONDocument =
    BSONDocument(counts.groupBy(_._1).map { case (key1, byKey1) ⇒
      key1.toString → BSONDocument(byKey1.groupBy(_._2).map { case (key2, byKey2) ⇒
        key2.toString → BSONDocument(byKey2.groupBy(_._3).map { case (counter, all) ⇒
          counter → (BSONInteger(all.size): BSONValue)
        })
      })
    })

  /** A missing document or counter counts as none. */
  def readCounters[T](doc: Option[BSONDocument])(stats: (Long, String ⇒ Int) ⇒ T): Map[Long, Map[Long, T]] =
    doc.flatMap(_.getAs[BSONDocument]("stats")).fold(Map.empty[Long, Map[Long, T]]) {
      _.elements.collect { case (key1, byKey1: BSONDocument) ⇒
        key1.toLong → byKey1.elements.collect { case (key2, counters: BSONDocument) ⇒
          key2.toLong → stats(key2.toLong, counter ⇒ counters.getAs[BSONNumberLike](counter).fold(0)(_.toInt))
        }.toMap
      }.toMap
    }

  /** Replaces all counters of the document selected by key, creating it if absent. */
  def setCounters(coll: BSONCollection, key: (String, BSONValue), counts: Seq[(Long, Long, String)])(
    implicit executionContext: ExecutionContext
  ): Future[_] =
    coll.update(BSONDocument(key), BSONDocument(key, "stats" → countersDoc(counts)), upsert = true)

  /** Adds delta to each named counter, creating the document if absent. */
  def incCounters(coll: BSONCollection, key: (String, BSONValue), counters: Seq[(Long, Long, String)], delta: Int)(
    implicit executionContext: ExecutionContext
  ): Future[_] =
    coll.update(
      BSONDocument(key),
      BSONDocument("$inc" → BSONDocument(counters.map { case (key1, key2, counter) ⇒
        s"stats.$key1.$key2.$counter" → (BSONInteger(delta): BSONValue)
      })),
      upsert = true
    )
}
