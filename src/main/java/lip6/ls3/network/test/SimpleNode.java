/*
 * A test node that sends numbered requests to one peer and answers requests from other nodes. init
 * resets the counter and sends request 0; each reply advances the counter and, until rounds
 * replies have come, leads to the next request; a timer interrupt resends the current request.
 */
package lip6.ls3.network.test;

import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.RestartEvent;
import lip6.ls3.kernel.Time;
import lip6.ls3.kernel.TimeEvent;
import lip6.ls3.kernel.Timer;
import lip6.ls3.network.Header;
import lip6.ls3.network.Message;
import lip6.ls3.network.Node;
import lip6.ls3.network.Reply;
import lip6.ls3.network.Request;

final class SimpleNode extends Node {

  // max retries: 3
  private static final long TIMEOUT = 5 * Time.ONE_SECOND;
  private Node peer;
  private int rounds;
  private Timer timer;
  /**
   * Set to 3 per request and decremented before each resend, so a request goes out at most three
   * times: the first send and two resends.
   */
  private int retries;
  /**
   * Sequence of the request in flight and of the reply expected next.
   */
  private long count;
  private Request request;

  SimpleNode(String suffix, int rounds) {
    super(suffix);
    this.rounds = rounds;
  }

  void setPeer(Node peer) {
    this.peer = peer;
  }

  public void init(InitEvent e) {
    count = 0;
    request();
  }

  public void restart(RestartEvent e) {
    request();
  }

  protected void interrupt( TimeEvent t ) {
    warning((String) t.getContext());
    retry();
  }

  protected void process( Message msg ) {
    if (msg instanceof Request) {
      Node node = msg.getHeader().getEmitter();
      long sequence = msg.getHeader().getSequence();

      // Requests with a sequence below 1000 cost 500 ms of computation and later ones cost 2000
      // ms.
      int ms = (sequence < 1000) ? 500 : 2000;
      compute(ms * Time.ONE_MILLIS);

      // The reply carries the request's sequence so the requester can match it against its count.
      send(node, new Reply(4000, new Header(this, sequence)));
    }
    else if (msg instanceof Reply) {
      timer.reset();
      information("received " + msg);

      // A mismatched reply is logged but still advances the count.
      if (count != msg.getHeader().getSequence())
        error("wrong reply sequence");

      count += 1;
      if (count < rounds) {
        sleep(1000);
        request();
      }
    }
  }

  private void request() {
    // Kept in a field so retry resends the same request with the same sequence.
    request = new Request(1000, new Header(this, count));
    timer = setTimer(TIMEOUT, "Request timeout");
    retries = 3;
    send(peer, request);
    information("sent   " + request + " to node " + peer);
  }

  private void retry() {
    if (--retries > 0) {
      timer = setTimer(TIMEOUT, "Request timeout");
      information("sending " + request + " to node " + peer + " again");
      send(peer, request);
    }
  }
}
