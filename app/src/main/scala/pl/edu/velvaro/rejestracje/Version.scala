/*
 * Reads the implementation version from the package manifest, or gives "unknown" when none is set.
 */
package pl.edu.velvaro.rejestracje

object Version {
  val version: String =
    Option(getClass.getPackage.getImplementationVersion).getOrElse("unknown")
}
