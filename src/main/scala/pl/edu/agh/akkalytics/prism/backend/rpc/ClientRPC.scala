/*
 * Builds a typed proxy whose MainClientRPC calls are sent to the browser client or clients named
 * by the given target.
 */
package pl.edu.agh.akkalytics.prism.backend.rpc

import io.udash.rpc._
import pl.edu.agh.akkalytics.prism.shared.rpc.MainClientRPC

import scala.concurrent.ExecutionContext

object ClientRPC {
  def apply(target: ClientRPCTarget)(implicit ec: ExecutionContext): MainClientRPC =
    new DefaultClientRPC[MainClientRPC](target).get
}
