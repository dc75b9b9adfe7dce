package pl.edu.velvaro.rejestracje.core.usosapi

import spray.json._

import pl.edu.velvaro.rejestracje.core.usosapi.UsosApiData.UserData

/**
 * The university API's answers, with its field names.
 */
trait JsonFormats extends DefaultJsonProtocol {
  implicit val userDataFormat: RootJsonFormat[UserData] = jsonFormat(UserData, "can_i_debug")
}

object JsonFormats extends JsonFormats
