package pl.edu.velvaro.rejestracje.core.student

object TokenRegistrationWorker {

}
