/*
 * Server side of MainServerRPC, built with the ClientId of one connected client so it can call
 * back that client and pass Graphite queries to GraphiteREST.
 */
package pl.edu.agh.akkalytics.prism.backend.rpc

import io.udash.rpc._
import pl.edu.agh.akkalytics.prism.shared.rpc.{GraphiteAvgModel, HelloRPC, MainServerRPC}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class ExposedRpcInterfaces(implicit clientId: ClientId) extends MainServerRPC {
  override def pushMe(): Unit =
    // The implicit ClientId serves as the target, so the value 42 goes back to the client that
    // called.
    ClientRPC(clientId).push(42)

  override def helloRPC: HelloRPC = new HelloRPC {
    override def hello(name: String): Future[String] = Future.successful(s"Hello, $name!")
  }

  override def getHotActors(target: String, number: Int): Future[List[GraphiteAvgModel]] = GraphiteREST.getHotActors(target, number)
}
