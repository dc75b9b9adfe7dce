/*
 * Shared domain vocabulary: a one-value acknowledgment type, wrapper traits that Slick can map to
 * String or Long columns, composite keys for exams, course editions and class groups, and a
 * Polish/English text pair. Exam keys convert both ways: a group key plus a slot number builds a
 * slot key, and a slot key rebuilds its group key from its own exam and group fields.
 */
package pl.edu.velvaro.rejestracje.core

import pl.edu.velvaro.rejestracje.core.datatypes.SimpleDataTypes._
import slick.lifted.MappedTo

object Common {
  /**
   * Sealed, with one case object, so Ack is the only value of its type.
   */
  sealed trait Ack
  case object Ack extends Ack

  /**
   * MappedTo lets Slick store an implementing type as a String column; toString prints the raw
   * mapped value rather than a wrapper form.
   */
  trait StringableAnyVal extends Any with MappedTo[String] {
    override def toString: String = String.valueOf(value)
  }

  trait StringAnyVal extends StringableAnyVal {
    override def toString: String = String.valueOf(value)
  }

  trait LongAnyVal extends MappedTo[Long] {
    override def toString: String = String.valueOf(value)
  }

  case class ExamGroupKey(examId: ExamId, examGroupNo: ExamGroupNo) {
    def examSlotKey(examSlotNo: ExamSlotNo) = ExamSlotKey(examId, examGroupNo, examSlotNo)
    override def toString: String = s"($examId, $examGroupNo)"
  }

  case class ExamSlotKey(examId: ExamId, examGroupNo: ExamGroupNo, examSlotNo: ExamSlotNo) {
    def examGroupKey: ExamGroupKey = ExamGroupKey(examId, examGroupNo)
    /**
     * Computed once at construction, not on each access.
     */
    val withoutExam: (ExamGroupNo, ExamSlotNo) = (examGroupNo, examSlotNo)
    override def toString: String = s"($examId, $examGroupNo, $examSlotNo)"
  }

  case class CourseEditionKey(courseId: CourseId, termId: TermId) {
    override def toString: String = s"($courseId, $termId)"
  }

  case class ClassGroupKey(courseUnitId: CourseUnitId, classGroupNo: ClassGroupNo) {
    override def toString: String = s"($courseUnitId, $classGroupNo)"
  }

  case class CourseLink(programmeStudentId: ProgrammeStudentId, stageStudentId: Option[StageStudentId]) {
    /**
     * When no stage id is present, the second element reads none.
     */
    override def toString: String = s"($programmeStudentId, ${stageStudentId.getOrElse("none")})"
  }

  case class LangDict(pl: Option[String], en: Option[String] = None)
  object LangDict {
    /**
     * These overloads wrap plain strings in Some, so LangDict("Fizyka") gives pl = Some("Fizyka")
     * and en = None.
     */
    def apply(pl: String, en: String): LangDict = LangDict(Some(pl), Some(en))
    def apply(pl: String, en: Option[String]): LangDict = LangDict(Some(pl), en)
    def apply(pl: String): LangDict = LangDict(Some(pl), None)
  }

}
