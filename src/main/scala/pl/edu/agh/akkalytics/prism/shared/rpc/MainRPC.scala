/*
 * Shared RPC contract: MainServerRPC lists the calls clients make on the server, including the
 * nested helloRPC, and MainClientRPC lists the calls the server makes on clients.
 */
package pl.edu.agh.akkalytics.prism.shared.rpc

import pl.edu.agh.akkalytics.prism.shared.visualmailbox.VisualMailboxMetric

import scala.concurrent.Future

trait MainServerRPC {
  def pushMe(): Unit
  def helloRPC: HelloRPC
  def getHotActors(target: String, number: Int): Future[List[GraphiteAvgModel]]
}

trait HelloRPC {
  def hello(name: String): Future[String]
}

case class GraphiteAvgModel(name: String, avg: Int)

trait MainClientRPC {
  def push(number: Int): Unit
  def pushMetric(metric: VisualMailboxMetric): Unit
}
