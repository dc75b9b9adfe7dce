// Stand-in for the university's REST API (services/users/user), which cannot be had here. It
// answers can_i_debug, the only field the program asks for: true when as_user_id is listed in
// the data file users-api.txt (one user id per line), which marks who may act as other users.
// Requests are not checked for their OAuth signature.
package pl.edu.velvaro.rejestracje.stubs

import java.net.{InetSocketAddress, URLDecoder}

import scala.io.Source

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object UsersApiServer {
  lazy val debuggers: Set[String] =
    Source.fromInputStream(getClass.getResourceAsStream("/users-api.txt"), "UTF-8").getLines()
      .map(_.trim).filter(_.nonEmpty).filterNot(_.startsWith("#")).toSet

  def params(exchange: HttpExchange): Map[String, String] = {
    val body = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
    (Option(exchange.getRequestURI.getRawQuery).toSeq :+ body).flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap
  }

  def user(exchange: HttpExchange): Unit = {
    val canIDebug = params(exchange).get("as_user_id").exists(debuggers.contains)
    CasServer.respond(exchange, 200, s"""{"can_i_debug": $canIDebug}""", "Content-Type" -> "application/json")
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/services/users/user", CasServer.handler(user))
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val port = args.headOption.fold(8082)(_.toInt)
    start(port)
    println(s"Users API stand-in on localhost:$port")
  }
}
