// Stand-in for the MongoDB server (document store of MongoDataStorage): de.bwaldvogel
// mongo-java-server with its in-memory backend, on localhost. Data lives only as long as the process.
package pl.edu.velvaro.rejestracje.stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoStandIn {
  /** Port 0 picks a free port; the bound one is `server.getLocalAddress.getPort`. */
  def start(port: Int): MongoServer = {
    val server = new MongoServer(new MemoryBackend())
    server.bind("localhost", port)
    server
  }

  /** Port from the first argument, else the setting `mongodb.port`, else 27017. */
  def main(args: Array[String]): Unit = {
    val port = args.headOption.getOrElse(sys.props.getOrElse("mongodb.port", "27017")).toInt
    val server = start(port)
    println(s"MongoDB stand-in listening on ${server.getLocalAddress}")
    sys.addShutdownHook(server.shutdownNow())
    Thread.currentThread().join()
  }
}
