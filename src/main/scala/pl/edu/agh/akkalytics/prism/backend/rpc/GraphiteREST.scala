/*
 * Fetches per-target mean series from a Graphite render endpoint and returns the targets with the
 * highest averages. getHotActors builds the query URL and passes it to get, which parses the JSON,
 * averages each series and sorts the results.
 */
package pl.edu.agh.akkalytics.prism.backend.rpc

import fr.hmil.roshttp.HttpRequest
import monix.execution.Scheduler.Implicits.global
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse
import pl.edu.agh.akkalytics.prism.backend.conf.Conf
import pl.edu.agh.akkalytics.prism.shared.rpc.GraphiteAvgModel
import scala.concurrent.Future

object GraphiteREST {

  implicit val formats = DefaultFormats

  def getHotActors(category: String, number: Int): Future[List[GraphiteAvgModel]] = {
    get(number, s"http://${Conf.graphiteHost}:${Conf.graphitePort}/render?target=*.*.*.*.$category.mean&format=json")
  }

  private def get(number: Int, url: String): Future[List[GraphiteAvgModel]] = {
    HttpRequest(url).send.map { response =>
      val model = parse(response.body).extract[List[GraphiteStatsModel]]

      val avgList = model.map { m =>
        // Keeps the first value of each datapoint pair and drops None values, so an all-None
        // series gives 0.0/0, which is NaN, and toInt turns that into 0.
        val datapointsList = m.datapoints.flatMap(_.head)
        new GraphiteAvgModel(
          prettyCategory(m.target),
          (datapointsList.sum / datapointsList.length).toInt
        )
      }

      // Highest average comes first; take returns fewer than number items when there are fewer
      // targets.
      avgList.sortBy(_.avg)(Ordering[Int] reverse).take(number)
    }
  }

  private def prettyCategory(fullCategory: String): String = {
    // the sixth dot-separated segment of the target path
    fullCategory.split('.')(5)
  }
}

case class GraphiteStatsModel(target: String, datapoints: List[List[Option[Double]]])
