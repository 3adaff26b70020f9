// A stand-in for Udash's RPC backend (io.udash), which no registry here serves: only the called
// members, with JSON text frames on a Jetty WebSocket as the README shows.
package io.udash.rpc

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.eclipse.jetty.websocket.api._
import org.eclipse.jetty.websocket.servlet._
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse}

import scala.collection.JavaConverters._
import scala.concurrent._
import scala.reflect.ClassTag
import scala.util._

sealed trait ClientRPCTarget
case object AllClients extends ClientRPCTarget
case class ClientId(id: String) extends ClientRPCTarget

private object Clients {
  implicit val formats = DefaultFormats
  val sessions = new ConcurrentHashMap[ClientId, Session]()

  // Frames to one socket are never sent concurrently; a closed socket is skipped.
  def send(session: Session, message: String): Unit = {
    val remote = session.getRemote
    remote.synchronized(Try(remote.sendString(message)))
  }
}
import Clients._

class DefaultClientRPC[T](target: ClientRPCTarget)(implicit tag: ClassTag[T], ec: ExecutionContext) {
  /**
   * This stub sends client calls through a Java reflection proxy built at runtime, whereas Udash
   * generates its RPC implementations with macros at compile time.
   */
  def get: T = Proxy.newProxyInstance(tag.runtimeClass.getClassLoader, Array(tag.runtimeClass), new InvocationHandler {
    def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
      val message = compact(JObject("method" -> JString(method.getName), "args" -> Extraction.decompose(args.toList)))
      for ((id, session) <- sessions.asScala if target == AllClients || target == id) send(session, message)
      null
    }
  }).asInstanceOf[T]
}

class RpcServlet(rpcFor: ClientId => AnyRef) extends WebSocketServlet {
  import ExecutionContext.Implicits.global

  override def configure(factory: WebSocketServletFactory): Unit = factory.setCreator(new WebSocketCreator {
    def createWebSocket(request: ServletUpgradeRequest, response: ServletUpgradeResponse) = new WebSocketAdapter {
      val clientId = ClientId(UUID.randomUUID.toString)
      val rpc = rpcFor(clientId)

      override def onWebSocketConnect(session: Session): Unit = {
        super.onWebSocketConnect(session)
        sessions.put(clientId, session)
      }

      override def onWebSocketClose(code: Int, reason: String): Unit = sessions.remove(clientId)

      override def onWebSocketText(text: String): Unit = {
        val call = parse(text)
        def answer(result: Try[Any]) = send(getSession, compact(JObject("id" -> call \ "id", result match {
          case Success(value) => "result" -> Extraction.decompose(value)
          case Failure(e) => "error" -> JString(e.toString)
        })))
        Try {
          // A dotted method goes through the getters that return nested RPCs.
          val path = (call \ "method").extract[String].split('.')
          val owner = path.init.foldLeft(rpc)((o, getter) => o.getClass.getMethod(getter).invoke(o))
          val args = (call \ "args").children
          val method = owner.getClass.getMethods.find(_.getName == path.last).get
          method.invoke(owner, args.zip(method.getParameterTypes).map(a => Extraction.extract(a._1, TypeInfo(a._2, None)).asInstanceOf[AnyRef]): _*)
        } match {
          case Success(result: Future[_]) => result.onComplete(answer)
          case Success(_) => // a Unit method gets no answer
          case failure => answer(failure)
        }
      }
    }
  })
}
