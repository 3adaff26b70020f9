/*
 * Loads configuration once and exposes the graphite host and port, both read as strings on first
 * use.
 */
package pl.edu.agh.akkalytics.prism.backend.conf

import com.typesafe.config.ConfigFactory

object Conf {
  //monitoring configuration
  val conf = ConfigFactory.load()

  lazy val graphiteHost = conf.getString("graphite.host")
  lazy val graphitePort = conf.getString("graphite.port")

}
