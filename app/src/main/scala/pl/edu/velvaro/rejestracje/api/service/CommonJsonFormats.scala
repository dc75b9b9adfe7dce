/*
 * Spray-json formats for LangDict, with keys pl and en, and for Ack, mixed into each service's
 * format trait; the companion object serves imports.
 */
package pl.edu.velvaro.rejestracje.api.service

import spray.json._

import pl.edu.velvaro.rejestracje.api.DefaultJsonFormats
import pl.edu.velvaro.rejestracje.core.Common.{Ack, LangDict}

/**
 * Formats shared by the services' responses.
 */
trait CommonJsonFormats extends DefaultJsonFormats {
  implicit val langDictFormat: RootJsonFormat[LangDict] =
    jsonFormat((pl: Option[String], en: Option[String]) => LangDict(pl, en), "pl", "en")

  implicit val ackFormat: RootJsonFormat[Ack] = objectFormat[Ack]
}

object CommonJsonFormats extends CommonJsonFormats
