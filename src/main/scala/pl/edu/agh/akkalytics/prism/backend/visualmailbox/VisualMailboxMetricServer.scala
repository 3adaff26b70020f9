/*
 * Construction starts an ActorSystem, a MetricRouter and a stream that MetricFlow.metricSource
 * builds from that router, run with onMetric on each element; the router parses datagrams and
 * forwards the metrics to every ActorRef that was sent to it.
 */
package pl.edu.agh.akkalytics.prism.backend.visualmailbox

import java.net.InetSocketAddress

import akka.actor.{Actor, ActorLogging, ActorRef, ActorSystem, Props}
import akka.io.{IO, Udp}
import akka.stream.ActorMaterializer
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization.read
import pl.edu.agh.akkalytics.prism.shared.visualmailbox.VisualMailboxMetric

import scala.util.{Failure, Success, Try}

/** Calls onMetric for each metric that arrives as a JSON UDP datagram on port 60009. */
class VisualMailboxMetricServer(onMetric: VisualMailboxMetric => Unit) {
  implicit val system = ActorSystem("visual-mailbox")
  MetricFlow.metricSource(system.actorOf(Props(new MetricRouter))).runForeach(onMetric)(ActorMaterializer())

  class MetricRouter extends Actor with ActorLogging {
    implicit val formats = DefaultFormats
    /**
     * Metrics parsed before any ActorRef registers are lost, because the set is still empty.
     */
    var publishers = Set.empty[ActorRef]
    IO(Udp) ! Udp.Bind(self, new InetSocketAddress(60009))

    def receive: Receive = {
      case publisher: ActorRef => publishers += publisher
      case Udp.Received(data, _) => Try(read[VisualMailboxMetric](data.utf8String)) match {
        case Success(metric) => publishers.foreach(_ ! metric)
        // A datagram that fails to parse only logs a warning, and the actor keeps running.
        case Failure(e) => log.warning("Dropped a datagram that is not a metric: {}", e.getMessage)
      }
    }
  }
}
