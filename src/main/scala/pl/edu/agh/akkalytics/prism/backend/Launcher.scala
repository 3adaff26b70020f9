/*
 * Starts the backend with a 32-thread execution context, serves static web content on port 8080,
 * then gives the metric server a callback that forwards each metric to all RPC clients.
 */
package pl.edu.agh.akkalytics.prism.backend

import java.util.concurrent.Executors

import io.udash.rpc.AllClients
import pl.edu.agh.akkalytics.prism.backend.jetty.ApplicationServer
import pl.edu.agh.akkalytics.prism.backend.rpc.ClientRPC
import pl.edu.agh.akkalytics.prism.backend.visualmailbox.VisualMailboxMetricServer

import scala.concurrent.ExecutionContext

object Launcher {

  def main(args: Array[String]): Unit = {
    implicit val ec = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(32))
    new ApplicationServer(8080, "backend/target/UdashStatic/WebContent").start()
    val rpc = ClientRPC(AllClients)

    // The callback calls the RPC proxy built for all clients.
    new VisualMailboxMetricServer((metric => rpc.pushMetric(metric)))
  }
}
