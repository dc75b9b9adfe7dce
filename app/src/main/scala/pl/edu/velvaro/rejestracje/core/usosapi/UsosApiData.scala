/*
 * Defines one case class, UserData, holding a single Boolean flag, canIDebug.
 */
package pl.edu.velvaro.rejestracje.core.usosapi

object UsosApiData {
  case class UserData (
    canIDebug: Boolean
  )
}
