package pl.edu.velvaro.rejestracje.core.student

object TokenRegistrationWorker {
  object Exceptions {
    /**
     * The class group has no free place left. RegistrationException is sealed in its own file, so
     * this is an IllegalStateException, which the service also answers with 400.
     */
    case class ClassGroupLimitE() extends IllegalStateException("Class group limit reached")
  }
}
