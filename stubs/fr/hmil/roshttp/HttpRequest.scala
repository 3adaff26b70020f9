// A stand-in for RösHTTP (fr.hmil), which no registry here serves: only the called members.
package fr.hmil.roshttp

import monix.execution.Scheduler

import scala.concurrent.Future
import scala.io.{Codec, Source}

case class HttpResponse(body: String)

case class HttpRequest(url: String) {
  def send(implicit scheduler: Scheduler): Future[HttpResponse] = Future {
    val source = Source.fromURL(url)(Codec.UTF8)
    try HttpResponse(source.mkString) finally source.close()
  }
}
