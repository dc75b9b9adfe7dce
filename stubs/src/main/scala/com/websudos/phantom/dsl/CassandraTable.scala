// Stand-in for the phantom DSL over Cassandra (com.websudos.phantom.dsl, phantom 1.x), not served
// any more: exactly the tables, columns, keys and queries the Cassandra storage uses. Rows are kept
// in this process's memory per keyspace and table; a statement runs at once, on the calling thread,
// and its future is already completed. A table must be created before it is used.
package com.websudos.phantom.dsl

import scala.collection.mutable
import scala.concurrent.Future
import scala.util.Try

import com.websudos.phantom.connectors.KeySpace
import org.joda.time.DateTime

/** The rows of one table; clustering columns (name, descending) order the rows read. */
private[dsl] class Rows {
  type Values = Map[String, Any]
  var rows = Vector.empty[Values]
  var clustering = Seq.empty[(String, Boolean)]

  def matches(clauses: Seq[Clause])(row: Values): Boolean =
    clauses.forall(clause => row.get(clause.column.name).exists(clause.test))

  def read(clauses: Seq[Clause]): Vector[Row] = rows.filter(matches(clauses)).sortWith { (a, b) =>
    clustering.map { case (c, descending) => Rows.compare(a(c), b(c)) * (if (descending) -1 else 1) }
      .find(_ != 0).exists(_ < 0)
  }.map(new Row(_))

  /** Changes the row of the key among the given columns, or a new row holding just that key. */
  def write(columns: Seq[(Column[_, _, _], Any)], change: Values => Values): Unit = {
    val key = columns.filter(c => c._1.isInstanceOf[PartitionKey[_]] || c._1.isInstanceOf[PrimaryKey[_]])
      .map { case (c, v) => c.name -> v }
    clustering = columns.collect { case (c, _) if c.isInstanceOf[PrimaryKey[_]] => c.name -> c.isInstanceOf[Descending] }
    val (same, others) = rows.partition(row => key.forall { case (c, v) => row.get(c).contains(v) })
    rows = others :+ change(same.headOption.getOrElse(key.toMap))
  }
}

private[dsl] object Rows {
  def compare(a: Any, b: Any): Int = a.asInstanceOf[Comparable[Any]].compareTo(b)

  private val tables = mutable.Map[(String, String), Rows]()

  def create(space: KeySpace, table: String): Unit = synchronized {
    tables.getOrElseUpdate((space.name, table), new Rows)
  }

  /** Runs a statement alone on the table; an unknown table fails it, as in Cassandra. */
  def run[A](space: KeySpace, table: String)(statement: Rows => A): Future[A] = Future.fromTry(Try(synchronized {
    statement(tables.getOrElse((space.name, table), throw new IllegalStateException(s"unconfigured table $table")))
  }))
}

/** A table of records R; T is the concrete table, whose queries run in its RootConnector's keyspace. */
abstract class CassandraTable[T <: CassandraTable[T, R], R] {
  def fromRow(r: Row): R

  /** Named after the object holding it. */
  lazy val tableName: String = getClass.getName.split('$').last
  private[dsl] def owner: T = this.asInstanceOf[T]

  def select: SelectQuery[T, R, R] = new SelectQuery(this, fromRow, Nil)
  def select[V](column: T => Column[T, R, V]): SelectQuery[T, R, V] = new SelectQuery(this, column(owner).apply, Nil)
  def insert: InsertQuery[T, R] = new InsertQuery(this, Nil)
  def update: UpdateQuery[T, R] = new UpdateQuery(this, Nil)
  def delete: DeleteQuery[T, R] = new DeleteQuery(this, Nil)
  def truncate(): Statement = new Statement(this, _.rows = Vector.empty)
  def create: CreateQuery = new CreateQuery(this)
}

/** A column named after its object; one never written reads as `absent`, or fails. */
abstract class Column[T, R, V] {
  lazy val name: String = getClass.getName.split('$').last
  def absent: Option[V] = None

  def apply(r: Row): V = r.values.get(name).map(_.asInstanceOf[V]).orElse(absent)
    .getOrElse(throw new NoSuchElementException(s"column $name is not set"))

  def eqs(value: V): Clause = Clause(this, _ == value, Some(value))
  def in(values: List[V]): Clause = Clause(this, values.contains(_), None)
  def gt(value: V): Clause = Clause(this, Rows.compare(_, value) > 0, None)
  def setTo(value: V): Assignment = Assignment(_ + (name -> value))
}

class StringColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, String]
class LongColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, Long]
class IntColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, Int]
class BooleanColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, Boolean]
class DateTimeColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, DateTime]
class OptionalLongColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, Option[Long]] {
  override def absent = Some(None)
}
class OptionalDateTimeColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R])
  extends Column[T, R, Option[DateTime]] {
  override def absent = Some(None)
}
class ListColumn[T <: CassandraTable[T, R], R, V](t: CassandraTable[T, R]) extends Column[T, R, List[V]] {
  override def absent = Some(Nil)
}
/** Starts at zero; only incremented or decremented. */
class CounterColumn[T <: CassandraTable[T, R], R](t: CassandraTable[T, R]) extends Column[T, R, Long] {
  override def absent = Some(0L)
  def increment(by: Long): Assignment = Assignment(row => row + (name -> (apply(new Row(row)) + by)))
  def decrement(by: Long): Assignment = increment(-by)
}

trait PartitionKey[V]
/** A clustering column, ascending unless Descending. */
trait PrimaryKey[V]
trait ClusteringOrder[V] extends PrimaryKey[V]
trait Descending
trait Index[V]

/** A condition on one column; eqs also gives the key value of the row it selects. */
case class Clause(column: Column[_, _, _], test: Any => Boolean, value: Option[Any])
case class Assignment(change: Map[String, Any] => Map[String, Any])

class Statement(on: CassandraTable[_, _], run: Rows => Unit) {
  def future()(implicit space: KeySpace): Future[ResultSet] =
    Rows.run(space, on.tableName) { rows => run(rows); new ResultSet }
}

class CreateQuery(table: CassandraTable[_, _]) {
  def ifNotExists(): CreateQuery = this
  def future()(implicit space: KeySpace): Future[ResultSet] =
    Future.fromTry(Try { Rows.create(space, table.tableName); new ResultSet })
}

trait Filtered[T <: CassandraTable[T, R], R, Q] {
  def table: CassandraTable[T, R]
  def clauses: List[Clause]
  def having(clauses: List[Clause]): Q
  def where(clause: T => Clause): Q = having(clauses :+ clause(table.owner))
  def and(clause: T => Clause): Q = where(clause)
}

class SelectQuery[T <: CassandraTable[T, R], R, V](val table: CassandraTable[T, R], read: Row => V, val clauses: List[Clause])
  extends Filtered[T, R, SelectQuery[T, R, V]] {
  def having(clauses: List[Clause]) = new SelectQuery(table, read, clauses)
  def allowFiltering(): SelectQuery[T, R, V] = this
  def fetch()(implicit space: KeySpace): Future[List[V]] = Rows.run(space, table.tableName)(_.read(clauses).map(read).toList)
  def one()(implicit space: KeySpace): Future[Option[V]] = Rows.run(space, table.tableName)(_.read(clauses).headOption.map(read))
}

/** Sets the given columns of the row of their key, creating it if absent. */
class InsertQuery[T <: CassandraTable[T, R], R](table: CassandraTable[T, R], values: List[(Column[T, R, _], Any)])
  extends Statement(table, _.write(values, _ ++ values.map { case (c, v) => c.name -> v })) {
  def value[V](column: T => Column[T, R, V], value: V) = new InsertQuery(table, values :+ (column(table.owner) -> value))
}

class UpdateQuery[T <: CassandraTable[T, R], R](val table: CassandraTable[T, R], val clauses: List[Clause])
  extends Filtered[T, R, UpdateQuery[T, R]] {
  def having(clauses: List[Clause]) = new UpdateQuery(table, clauses)
  def modify(assignment: T => Assignment) = new ModifyQuery(table, clauses, List(assignment(table.owner)))
}

/** Changes the row that the eqs clauses name, creating it if absent. */
class ModifyQuery[T <: CassandraTable[T, R], R](table: CassandraTable[T, R], clauses: List[Clause], assignments: List[Assignment])
  extends Statement(table, _.write(clauses.map(c => c.column -> c.value.get), row => assignments.foldLeft(row)((r, a) => a.change(r)))) {
  def and(assignment: T => Assignment) = new ModifyQuery(table, clauses, assignments :+ assignment(table.owner))
}

class DeleteQuery[T <: CassandraTable[T, R], R](val table: CassandraTable[T, R], val clauses: List[Clause])
  extends Statement(table, rows => rows.rows = rows.rows.filterNot(rows.matches(clauses)))
  with Filtered[T, R, DeleteQuery[T, R]] {
  def having(clauses: List[Clause]) = new DeleteQuery(table, clauses)
}
