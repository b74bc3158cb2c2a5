/*
 * Runs a small simulation: it reads a node count and a message count, creates that many SimpleNode
 * entities (rounded up to even) two at a time, gives each one a randomly drawn peer and schedules
 * its InitEvent at time zero, then hands control to the engine. An epilog hook makes every node
 * report when the run ends.
 */
package lip6.ls3.network.test;

import java.util.Random;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.network.Network;
import lip6.ls3.network.NetworkConfiguration;
import lip6.util.Endable;
import lip6.util.Epilog;

public final class SimpleNetworkApplication {

  private static final int NODES = 0;
  private static final int ROUNDS = 1;
  private static final int ARGS = 2;

  private static final String HELP = "usage: SimpleNetworkApplication #nodes #messages [options]";

  private static Random random;
  private static Engine engine;
  private static History history;

  private static Network network;


  private static int nodes;
  private static int rounds;

  private SimpleNetworkApplication() {
  }

  private static void parseArgs(String args[]) {
    NetworkConfiguration config = NetworkConfiguration.getInstance();
    // With mode 1 the configuration consumes the options it knows and returns the other arguments
    // in order, so index 0 holds the node count and index 1 the message count.
    String remaining[] = config.parseArgs(args, 1);
    if (config.helpRequested()) {
      config.printHelpExit(HELP);
    }
    String arg = "";
    try {
      arg = "#nodes";
      nodes = Integer.parseInt( remaining[NODES] );
      // Rounds up to an even count because the loops below handle nodes two per step, e.g. 5 gives
      // (6 / 2) * 2 = 6 and 4 stays 4.
      nodes = ((nodes + 1) / 2) * 2;
      arg = "#messages";
      rounds = Integer.parseInt( remaining[ROUNDS] );
    } catch ( Exception e ) {
      // A missing argument or a non-number lands here and is reported under the name held in arg
      // at that moment, e.g. "#messages" when only the node count parses.
      config.printError(arg, "parsing error");
    }
    if (config.errorOccurred()) {
      config.printTryExit();
    }
  }

  public static void main( String args[] ) {
    parseArgs(args);
    // Made once the options are parsed, so that they reach the engine, history and network.
    random = new LS3Random();
    engine = Engine.getInstance();
    history = History.getInstance();
    network = Network.getInstance();
    history.information("starting simple simulation");

    final SimpleNode[] testNodes = new SimpleNode[nodes];
    System.out.print("\rstarting nodes...");
    for (int i = 0; i < nodes; i += 2) {
      System.out.print("\rcreating node #" + i);
      testNodes[i] = new SimpleNode(Integer.toString(i), rounds);
      testNodes[i + 1] = new SimpleNode(Integer.toString(i + 1), rounds);
    }
    // Peers are drawn once every node exists, so none is given a node not yet created.
    for (int i = 0; i < nodes; i += 2) {
      testNodes[i].setPeer(testNodes[random.nextInt(nodes)]);
      testNodes[i + 1].setPeer(testNodes[random.nextInt(nodes)]);

      engine.schedule(new InitEvent(testNodes[i], 0L));
      engine.schedule(new InitEvent(testNodes[i + 1], 0L));
    }
    System.out.print("\r                                      \r");
    // Each node reports its counts at the end, before the network and engine reports.
    Epilog.addEnd(new Endable() {
      public void end() {
        for (SimpleNode node : testNodes)
          node.end(null);
      }
    });
    engine.execute();
  }
}
