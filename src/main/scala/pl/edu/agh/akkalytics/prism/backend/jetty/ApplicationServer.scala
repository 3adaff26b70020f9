/*
 * Runs a Jetty server on the given port that serves files from resourceBase and RPC calls under
 * /atm/; nothing listens until start() is called.
 */
package pl.edu.agh.akkalytics.prism.backend.jetty

import io.udash.rpc.RpcServlet
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{DefaultServlet, ServletContextHandler, ServletHolder}
import pl.edu.agh.akkalytics.prism.backend.rpc.ExposedRpcInterfaces

class ApplicationServer(port: Int, resourceBase: String) {
  private val server = new Server(port)
  private val context = new ServletContextHandler()
  context.setResourceBase(resourceBase)
  context.addServlet(classOf[DefaultServlet], "/")
  context.addServlet(new ServletHolder(new RpcServlet(clientId => new ExposedRpcInterfaces()(clientId))), "/atm/*")
  server.setHandler(context)

  def start(): Unit = server.start()
}
