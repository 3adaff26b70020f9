/*
 * Turns mailbox metrics sent to an actor into an Akka Streams source. Materializing metricSource
 * starts a MetricsPublisher, which sends its own reference to the router on construction so that
 * metrics arrive as messages. A metric goes straight downstream when there is demand and nothing
 * is queued. Otherwise it goes into a bounded buffer that deliverBuf drains on each new metric or
 * Request.
 */
package pl.edu.agh.akkalytics.prism.backend.visualmailbox

import scala.collection.mutable.ListBuffer

import akka.actor.{ActorRef, Props}
import akka.stream.actor.ActorPublisher
import akka.stream.actor.ActorPublisherMessage.{Cancel, Request}
import akka.stream.scaladsl.Source

import pl.edu.agh.akkalytics.prism.shared.visualmailbox.VisualMailboxMetric

object MetricFlow {
  
  def metricSource(router: ActorRef): Source[VisualMailboxMetric, ActorRef] = {
    Source.actorPublisher[VisualMailboxMetric](MetricsPublisher.props(router))
  }
  
  object MetricsPublisher {
    def props(router: ActorRef): Props = Props(new MetricsPublisher(router))
  }

  class MetricsPublisher(router: ActorRef)
    extends ActorPublisher[VisualMailboxMetric] {

    private val MaxBufferSize = 1024
    private val buf = ListBuffer.empty[VisualMailboxMetric]

    // register this publisher with the router
    router ! self
    
    def receive: Receive = {
      
      case t: VisualMailboxMetric =>
        // Once 1024 metrics are queued, new ones are discarded instead of blocking the sender.
        if (buf.size == MaxBufferSize) {
          // drop :-)
        } else if (buf.isEmpty && totalDemand > 0) {
          // dispatch immediately
          onNext(t)
        } else {
          // queue in memory until there is demand
          buf += t
          deliverBuf()
        }

      case Request(_) => deliverBuf()

      case Cancel => context.stop(self)

    }

    @annotation.tailrec
    private def deliverBuf(): Unit = {
      if (totalDemand > 0) {
        // buffer indices are Ints, so deliver at most Int.MaxValue elements per pass
        if (totalDemand <= Int.MaxValue) {
          // With a demand of 3 and five metrics queued, the first three are emitted and two stay
          // for the next Request.
          val use = buf.take(totalDemand.toInt).toList
          buf.remove(0, totalDemand.toInt)
          use.foreach(onNext)
        }
        else {
          val use = buf.take(Int.MaxValue).toList
          buf.remove(0, Int.MaxValue)
          use.foreach(onNext)
          if (buf.nonEmpty) deliverBuf()
        }
      }
    }
  }

}
