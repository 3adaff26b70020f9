/*
 * Records one message send with the receiver's mailbox size and the measurement time.
 */
package pl.edu.agh.akkalytics.prism.shared.visualmailbox

case class VisualMailboxMetric(sender: String, receiver: String, receiverMailBoxSize: Int, measureTimeMillis: Long)
