/*
 * Reads a node count and a round-trip count, builds a Pastry node factory whose ids come from
 * randomId, and creates that many nodes through it. Each node gets a hosted Runnable that, when
 * run, starts a CommonAPIApplication sending one message of MESSAGE_SIZE bytes for two legs per
 * round trip. The static random must be assigned before the factory asks for an id. All nodes must
 * exist before engine.execute starts the simulation.
 */
package lip6.ls3.stubs.pastry.test;

import java.util.Random;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.stubs.pastry.LS3PastryConfiguration;
import lip6.ls3.stubs.pastry.LS3PastryNode;
import lip6.ls3.stubs.pastry.LS3PastryNodeFactory;
import lip6.ls3.stubs.pastry.PastryLS3Node;

import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;

/**
 * Runs Pastry nodes on simulated nodes: once its node is ready, each puts a CommonAPIApplication
 * on it, which sends one message back and forth to a random key.
 */
public final class SimplePastryApplication {

  /**
   * Positions of the two positional arguments among what the configuration chain leaves after
   * taking its flags.
   */
  private static final int NODES = 0;
  private static final int ROUND_TRIPS = 1;

  /**
   * The size of the body of the messages, in bytes.
   */
  private static final int MESSAGE_SIZE = 100;

  private static final String HELP = "usage: SimplePastryApplication #nodes #round-trips [options]";

  private static Random random;

  private static int nodes;
  private static int roundTrips;

  private SimplePastryApplication() {
  }

  private static void parseArgs(String args[]) {
    LS3PastryConfiguration config = LS3PastryConfiguration.getInstance();
    // The Pastry options come with the network and kernel ones, through the configuration chain.
    String remaining[] = config.parseArgs(args, 1);
    if (config.helpRequested()) {
      config.printHelpExit(HELP);
    }
    // Holds the name of the argument being parsed, so the error names it. A missing argument
    // throws ArrayIndexOutOfBoundsException and is reported the same way as a non-number.
    String arg = "";
    try {
      arg = "#nodes";
      nodes = Integer.parseInt( remaining[NODES] );
      arg = "#round-trips";
      roundTrips = Integer.parseInt( remaining[ROUND_TRIPS] );
    } catch ( Exception e ) {
      config.printError(arg, "parsing error");
    }
    // Checks the whole configuration chain, so errors printed while parsing flags also end the run
    // here.
    if (config.errorOccurred()) {
      config.printTryExit();
    }
  }

  /**
   * Returns a random 160-bit id.
   */
  private static NodeId randomId() {
    byte[] bytes = new byte[Id.BYTES];
    random.nextBytes(bytes);
    return NodeId.buildNodeId(bytes);
  }

  public static void main( String args[] ) {
    parseArgs(args);
    random = new LS3Random();
    Engine engine = Engine.getInstance();
    History.getInstance().information("starting simple Pastry simulation");

    LS3PastryNodeFactory factory = LS3PastryNodeFactory.getInstance(new NodeIdFactory() {
      public NodeId generateNodeId() {
        return randomId();
      }
    }, nodes);
    for (int i = 0; i < nodes; i++) {
      LS3PastryNode node = (LS3PastryNode) factory.newNode(null);
      // Run by each incarnation of the node once ready. A message leg goes to the node
      // responsible for the key, the next one back.
      node.setHostedApplication(new Runnable() {
        public void run() {
          // Takes the node from the running LS3 node, not from the enclosing loop variable.
          LS3PastryNode node = PastryLS3Node.currentLS3Node().getPastryNode();
          // Each round trip is two legs, so 3 round trips give 6 legs.
          new CommonAPIApplication(node).sendInitialMessage(randomId(), 2 * roundTrips, MESSAGE_SIZE);
        }

        public String toString() {
          return "CommonAPI application";
        }
      });
    }
    engine.execute();
  }
}
