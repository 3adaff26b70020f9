/*
 * End-to-end tests that start the backend once through Launcher.main and drive it over HTTP,
 * WebSocket and UDP. Client opens a WebSocket to /atm/, queues incoming text frames and reads each
 * reply with a two-second timeout. The Graphite test runs its own HTTP server on the configured
 * Graphite port. It checks both the query the backend sends and how the backend ranks the returned
 * series.
 */
package pl.edu.agh.akkalytics.prism.backend

import java.net._
import java.net.http._
import java.nio.file.{Files, Paths}
import java.util.concurrent._

import com.sun.net.httpserver._
import org.junit.Assert._
import org.junit.Test
import pl.edu.agh.akkalytics.prism.backend.conf.Conf

class LauncherTest {
  import LauncherTest._

  class Client extends WebSocket.Listener {
    val received = new LinkedBlockingQueue[String]()
    /**
     * join() waits for the handshake, so frames sent by call go over an open connection.
     */
    val socket = http.newWebSocketBuilder.buildAsync(URI.create("ws://localhost:8080/atm/"), this).join()

    override def onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
      received.add(data.toString)
      // Requests the next frame; without this the listener would get no messages after this one.
      socket.request(1)
      null
    }

    /**
     * Gives null when no frame arrives within two seconds, which the silence check in
     * pushesOnlyToCaller and the UDP retry loop rely on.
     */
    def next: String = received.poll(2, TimeUnit.SECONDS)
    def call(json: String): String = { socket.sendText(json, true); next }
  }

  @Test def servesStaticFiles(): Unit = {
    Files.write(Files.createDirectories(Paths.get("backend/target/UdashStatic/WebContent")).resolve("a.txt"), "static".getBytes)
    def get(path: String) = http.send(HttpRequest.newBuilder(URI.create("http://localhost:8080/" + path)).build, HttpResponse.BodyHandlers.ofString)
    assertEquals("static", get("a.txt").body)
    assertEquals(404, get("b.txt").statusCode)
  }

  @Test def answersHello(): Unit =
    assertEquals("""{"id":1,"result":"Hello, Ann!"}""", new Client().call("""{"id":1,"method":"helloRPC.hello","args":["Ann"]}"""))

  @Test def pushesOnlyToCaller(): Unit = {
    val other = new Client()
    assertEquals("""{"method":"push","args":[42]}""", new Client().call("""{"method":"pushMe","args":[]}"""))
    assertNull(other.next)
  }

  @Test def pushesUdpMetricsAfterGarbage(): Unit = {
    val client = new Client()
    val metric = """{"sender":"a","receiver":"b","receiverMailBoxSize":3,"measureTimeMillis":1}"""
    // The UDP port is bound in the background, so the datagrams are sent again.
    val received = Iterator.fill(5) {
      for (text <- Seq("garbage", metric)) udp.send(new DatagramPacket(text.getBytes, text.length, new InetSocketAddress("localhost", 60009)))
      client.next
    }.find(_ != null)
    assertEquals(Some(s"""{"method":"pushMetric","args":[$metric]}"""), received)
  }

  @Test def averagesGraphiteSeriesIntoHotActors(): Unit = {
    // ping averages 12 and 14 to 13 with its null skipped, idle has only a null and gives 0, and
    // low gives -3; with a limit of 2 the expected answer keeps ping, then idle.
    val json = Seq("idle" -> "[null,1]", "ping" -> "[12,1],[null,2],[14,3]", "low" -> "[-3,1]").map(series =>
      s"""{"target":"a.b.c.d.akka-actor.${series._1}.mailbox-size.mean","datapoints":[${series._2}]}""").mkString("[", ",", "]")
    val graphite = HttpServer.create(new InetSocketAddress("localhost", Conf.graphitePort.toInt), 0)
    graphite.createContext("/render", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        assertEquals("target=*.*.*.*.akka-actor.*.mailbox-size.mean&format=json", exchange.getRequestURI.getQuery)
        exchange.sendResponseHeaders(200, 0)
        exchange.getResponseBody.write(json.getBytes)
        exchange.close()
      }
    })
    graphite.start()
    val client = new Client()
    val call = """{"id":7,"method":"getHotActors","args":["akka-actor.*.mailbox-size",2]}"""
    try assertEquals("""{"id":7,"result":[{"name":"ping","avg":13},{"name":"idle","avg":0}]}""", client.call(call))
    finally graphite.stop(0)
    // With Graphite stopped, the same call must still come back as an error reply rather than no
    // reply.
    assertTrue(client.call(call).startsWith("""{"id":7,"error":"""))
  }
}

object LauncherTest {
  val http = HttpClient.newHttpClient
  val udp = new DatagramSocket()
  Launcher.main(Array())
}
