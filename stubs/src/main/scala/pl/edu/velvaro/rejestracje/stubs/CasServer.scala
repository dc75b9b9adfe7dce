// Stand-in for the university's CAS sign-in server (not rebuilt here): just enough of the CAS 2.0
// protocol for the program's sign-in. /cas/login?service=S&user=ID redirects back to S with a
// service ticket for ID (without user it shows a form asking for it), /cas/serviceValidate checks
// a ticket once, and /cas/logout sends the single sign-out POST to the services of the user's
// tickets. There are no passwords: whoever asks signs in as the user id they choose.
package pl.edu.velvaro.rejestracje.stubs

import java.net.{HttpURLConnection, InetSocketAddress, URL, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import scala.collection.concurrent.TrieMap

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}

object CasServer {
  case class Ticket(user: String, service: String)
  val tickets = TrieMap[String, Ticket]()
  val issued = TrieMap[String, Ticket]()

  def handler(f: HttpExchange => Unit): HttpHandler = new HttpHandler {
    def handle(exchange: HttpExchange): Unit = f(exchange)
  }

  def query(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap

  def respond(exchange: HttpExchange, status: Int, body: String, headers: (String, String)*): Unit = {
    headers.foreach { case (k, v) => exchange.getResponseHeaders.add(k, v) }
    val bytes = body.getBytes(UTF_8)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def login(exchange: HttpExchange): Unit = {
    val params = query(exchange)
    val service = params.getOrElse("service", "")
    params.get("user") match {
      case Some(user) if user.matches("\\d+") =>
        val ticket = "ST-" + UUID.randomUUID()
        tickets(ticket) = Ticket(user, service)
        issued(ticket) = Ticket(user, service)
        val separator = if (service.contains("?")) "&" else "?"
        respond(exchange, 302, "", "Location" -> s"$service${separator}ticket=$ticket")
      case _ =>
        respond(exchange, 200,
          s"""<html><body><form method="get" action="/cas/login">
             |<input type="hidden" name="service" value="${service.replace("\"", "&quot;")}"/>
             |User id: <input name="user"/> <input type="submit" value="Sign in"/></form></body></html>""".stripMargin,
          "Content-Type" -> "text/html; charset=utf-8")
    }
  }

  def serviceValidate(exchange: HttpExchange): Unit = {
    val params = query(exchange)
    val ticket = params.getOrElse("ticket", "")
    val body = tickets.remove(ticket) match {
      case Some(Ticket(user, service)) if params.get("service").contains(service) =>
        s"<cas:authenticationSuccess><cas:user>$user</cas:user></cas:authenticationSuccess>"
      case _ =>
        s"""<cas:authenticationFailure code="INVALID_TICKET">Ticket $ticket not recognized</cas:authenticationFailure>"""
    }
    respond(exchange, 200, s"<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>$body</cas:serviceResponse>",
      "Content-Type" -> "text/xml; charset=utf-8")
  }

  /**
   * Ends every session of the user: each service that got one of the user's tickets is told so.
   */
  def logout(exchange: HttpExchange): Unit = {
    val user = query(exchange).getOrElse("user", "")
    for ((ticket, Ticket(`user`, service)) <- issued) {
      issued.remove(ticket)
      val request = s"""<samlp:LogoutRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" ID="${UUID.randomUUID()}" Version="2.0"><saml:NameID xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion">$user</saml:NameID><samlp:SessionIndex>$ticket</samlp:SessionIndex></samlp:LogoutRequest>"""
      val connection = new URL(service.takeWhile(_ != '?')).openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod("POST")
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      connection.getOutputStream.write(("logoutRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes(UTF_8))
      println(s"Single sign-out of $ticket at $service: ${connection.getResponseCode}")
    }
    respond(exchange, 200, "Signed out")
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/cas/login", handler(login))
    server.createContext("/cas/serviceValidate", handler(serviceValidate))
    server.createContext("/cas/logout", handler(logout))
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val port = args.headOption.fold(8081)(_.toInt)
    start(port)
    println(s"CAS stand-in on localhost:$port")
  }
}
