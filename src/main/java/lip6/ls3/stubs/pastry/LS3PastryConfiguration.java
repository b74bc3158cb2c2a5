/*
 * Single shared holder of the Pastry simulation options, filled from the properties file and the
 * command line through the Configuration superclass using the OPTIONS table. parseArgs then
 * derives the working settings: it adjusts the maintenance periods to the periodic-message mode,
 * clears churn and ping settings when faults are off, raises serialization on standard Pastry,
 * splits the churn and ping strings into package fields and sets doNodeFaults and usePerNodeHandle
 * from them. toString(int) summarises one section or all of them, so it shows derived values only
 * after parseArgs.
 */
package lip6.ls3.stubs.pastry;

import java.util.StringTokenizer;

import lip6.ls3.kernel.KernelConfiguration;
import lip6.ls3.network.NetworkConfiguration;
import lip6.util.Configuration;

public final class LS3PastryConfiguration extends Configuration {

  /**
   * Each row gives the flag, the matching public field name and the help text; rows without a flag
   * only add headings and blank lines to the help.
   */
  private static final String[][] OPTIONS = {
    { null,     null,                  "LS3 Pastry options:" },
    { "-joinp", "joinProtocol",        "join protocol [0:standard|1:consistent]" },
    { "-leafp", "leafSetProtocol",     "leaf set maintenance protocol [0:standard|1:periodic]" },
    { "-smsg",  "serializedMessages",  "serialized and cloned messages [0:NONE|1:critical|2:all]" },
    { "-msgz",  "computeMessageSize",  "compute size of messages" },
    { null,     null,                  "" },
    { "-prdc",  "enablePeriodicMessages",     "enable periodic messages [0:never|1:after init|2:always]" },
    { "-leafm", "leafSetMaintenancePeriod",   "leaf  set maintenace period (in second, 0: disabled)" },
    { "-routem","routeSetMaintenancePeriod",  "route set maintenace period (in second, 0: disabled)" },
    { "-joinr", "joinRetryPeriod",     "join retry period (in second, 0: disabled)" },
    { null,     null,                  "" },
    { "-bseq",  "bootSequence",        "nodes boot sequence mode [1:paced|n:n-nodes groups|-1:simultaneous]" },
    { "-bnode", "bootstrapNode",       "node to boostrap from [0:first|1:closest|2:nearest|3:random|4:last]" },
    { "-bseed", "bootstrapSeed",       "seed node to derive *nearest* boostrap node from [0:first|3:random|4:last]" },
    { null,     null,                  "" },
    { "-fault", "enableNodeFaults",    "enable node fault injection" },
    { "-mtime", "nodeChurnDefinition", "nodes mean up time : percent of down nodes (in second, -1: infinity)" },
    { "-ping",  "pingDefinition",      "ping [throttle:timeout:wait:factor:attempts] (in millis, 0: disabled)" },  
  };
  
  /**
   * Section selectors for toString(int); any other value gives an empty string.
   */
  static final int MESSAGES = 1;
  static final int BOOT = 2;
  static final int FAULTS = 3;
  static final int FULL = 4;

  private static final KernelConfiguration kernel = 
    KernelConfiguration.getInstance();
  private static final NetworkConfiguration network = 
    NetworkConfiguration.getInstance();

  private static final LS3PastryConfiguration instance = 
    new LS3PastryConfiguration();

  public int joinProtocol = LS3PastryNodeFactory.CONSISTENT_JOIN;
  public int leafSetProtocol = LS3PastryNodeFactory.PERIODIC_LEAF_SET;
  public boolean computeMessageSize = true;
  public int serializedMessages = PastryLS3Message.CRITICAL;
  public int enablePeriodicMessages = LS3ScheduledMessage.ALWAYS;
  public long leafSetMaintenancePeriod = 60;
  public long routeSetMaintenancePeriod = 900;
  public long joinRetryPeriod = 5;
  public int bootSequence = LS3PastryNodeFactory.PACED;
  public int bootstrapNode = LS3PastryNode.NEAREST;
  public int bootstrapSeed = LS3PastryNode.LAST;
  public boolean enableNodeFaults = false;
  public String nodeChurnDefinition = "3600:0.25";
  public String pingDefinition = "5000:500:100:2:6";

  /**
   * Stay at -2 until parseArgs reads nodeChurnDefinition.
   */
  long nodeMeanUpTime = -2;
  float nodesPercentDown = -2.0f;
  /**
   * Filled in order from the five fields of pingDefinition.
   */
  long pingThrottle;
  long receiveTimeout;
  long resendWaitTime;
  long timeoutFactor;
  long sendAttempts;

  public boolean doNodeFaults;
  public boolean usePerNodeHandle;
  public long reportPeriod = 1000;
  public boolean graphicMonitor = false;

  private LS3PastryConfiguration() {
    super(OPTIONS, ".LS3_pastry_properties", network);
    loadFile();
  }
  
  public static LS3PastryConfiguration getInstance() {
    return instance;
  }
  
  public String toString() {
    return toString(FULL);
  }
  
  public String toString(int config) {
    if (config == MESSAGES) {
      String description = "serialized messages: " + getRepresentation("serializedMessages");
      
      if (enablePeriodicMessages == LS3ScheduledMessage.NEVER)
        description += ", periodic messages: off";
      else {
        description += ", join retry period: " + joinRetryPeriod + "s";
        description += ", leaf set maintenance period: " + leafSetMaintenancePeriod + "s";
        description += ", route set maintenance period: " + routeSetMaintenancePeriod + "s";
      }
      
      return description;
    }
    if (config == BOOT) {
      String description = "join protocol: " + getRepresentation("joinProtocol");
      description += ", leaf set protocol: " + getRepresentation("leafSetProtocol");
      description += ", boot sequence: ";
      
      String rep = getRepresentation("bootSequence");
      // A boot sequence outside the listed values has no representation and is shown as a group
      // size, e.g. 8 gives "8-nodes group".
      if (rep == null)
        rep = bootSequence + "-nodes group";
      description += rep;
        
      description += ", bootstrap node: " + getRepresentation("bootstrapNode");
      if (bootstrapNode == LS3PastryNode.NEAREST)
        description += " (seed: " + getRepresentation("bootstrapSeed") + ")";
      
      return description;
    }
    if (config == FAULTS) {
      String description;
      if (! doNodeFaults)
        description = "fault injection: off";
      else if (nodeMeanUpTime > 0)
        description = "nodes mean up time: " + nodeMeanUpTime;
      else
        description = "nodes activity profile: under construction";
      
      if (! usePerNodeHandle)
        description += ", pings simulation: off";
      else {
        description += ", pings definition: " + pingThrottle + "ms:";
        description += receiveTimeout + "ms:" + resendWaitTime + "ms:";
        description += timeoutFactor + ":" + sendAttempts;
      }
      
      return description;
    }
    if (config == FULL)
      return toString(MESSAGES) + " " + toString(BOOT) + " " + toString(FAULTS);
    
    return "";
  }

  public String[] parseArgs(String args[], int mode) {
    
    // Mode 0 only parses; none of the derivations below run.
    if (mode == 0) 
      return super.parseArgs(args, 0);
    
    String remaining[] = super.parseArgs(args, 1);
    
    
    //applies some defaults
    if (enablePeriodicMessages == LS3ScheduledMessage.NEVER) {
      // NEVER zeroes all three periods.
      joinRetryPeriod = 0;
      leafSetMaintenancePeriod = 0;
      routeSetMaintenancePeriod = 0;
    }
    else if (enablePeriodicMessages == LS3ScheduledMessage.INITIALIZATION) {
      // INITIALIZATION keeps the join retry period and negates the two maintenance periods, e.g.
      // the defaults 60 and 900 become -60 and -900.
      leafSetMaintenancePeriod *= -1;
      routeSetMaintenancePeriod *= -1;
    }
    
    // With faults off, the churn string yields a mean up time of 0 and the ping string 0 attempts,
    // so doNodeFaults and usePerNodeHandle both end up false.
    if (! enableNodeFaults) {
      nodeChurnDefinition = "0:0";
      pingDefinition = "0:0:0:0:0";
    }

    //checks options other than "standard" Pastry values
    if (serializedMessages == PastryLS3Message.NONE) {
      getRepresentation("serializedMessages");
      printWarning("serializedMessages", "not serializing messages is NOT " +
          "RECOMMENDED");
    }
    // Standard Pastry has no critical-only mode, so CRITICAL is raised to ALL.
    if (serializedMessages == PastryLS3Message.CRITICAL &&  ! isLip6Pastry()) {
      serializedMessages = PastryLS3Message.ALL;
      String rep = getRepresentation("serializedMessages");
      printWarning("serializedMessages", "switching to '" + rep + "' value " +
      "with standard Pastry");
    }

    // The seed only matters for the NEAREST bootstrap node, so a non-default seed with any other
    // choice is an error.
    if (bootstrapSeed != LS3PastryNode.LAST && bootstrapNode != LS3PastryNode.NEAREST)
      printError("bootstrapSeed", "meaningless when not bootstrapping from " +
          "the nearest node");

    //parses node churn definition
    try {
      // The default "3600:0.25" gives a mean up time of 3600 and 0.25 for the down share; a string
      // without a colon or with a non-number lands in the catch, leaving any field not yet parsed
      // at its earlier value.
      nodeMeanUpTime = Long.parseLong(nodeChurnDefinition.split(":")[0]);
      nodesPercentDown = Float.parseFloat(nodeChurnDefinition.split(":")[1]);
      
      if (nodeMeanUpTime < 0)
        printError("nodeChurnDefinition", "mean value must be positive");
      if (nodesPercentDown < 0)
        printError("nodeChurnDefinition", 
            "percent of down nodes must be positive");
    }
    catch (Exception e) {
      printError("nodeChurnDefinition", "value parsing error");
    }

    // A mean up time of 0, as set when faults are disabled, turns fault injection off.
    doNodeFaults = nodeMeanUpTime > 0;
    
    //parses ping utility definition
    try {
      // Tokens are read in order, e.g. the default "5000:500:100:2:6" gives throttle 5000, receive
      // timeout 500, resend wait 100, factor 2 and 6 attempts; fewer than five tokens end in the
      // catch with the remaining fields unchanged.
      StringTokenizer tokens = new StringTokenizer(pingDefinition, ":");
      pingThrottle = Integer.parseInt(tokens.nextToken());
      receiveTimeout = Integer.parseInt(tokens.nextToken());
      resendWaitTime = Integer.parseInt(tokens.nextToken());
      timeoutFactor = Integer.parseInt(tokens.nextToken());
      sendAttempts = Integer.parseInt(tokens.nextToken());
    }
    catch (Exception e) {
      printError("pingDefinition", "value parsing error");
    }

    // Any non-zero attempt count switches LS3NodeHandle to per-node handles.
    usePerNodeHandle = sendAttempts != 0;

    if ((bootstrapNode == LS3PastryNode.CLOSEST || bootstrapNode == LS3PastryNode.NEAREST) && usePerNodeHandle)
      printWarning("bootstrapNode", "pings are NOT USED for selecting " +
          "bootstrap node");
    
    // Mode 2 reports leftover arguments as unknown; in mode 1 they are only returned to the
    // caller.
    if (mode == 2) {
      setParseMode(2);
      printUnknown(remaining);
    }
      
    parseDone();

    return remaining;
  }
  
  /**
   * Tells a Pastry build whose Message class declares getSerializationStatus from the standard
   * one; getDeclaredMethod throws when the method is absent, and any failure, including a missing
   * class, gives false.
   */
  public static boolean isLip6Pastry() {
    try {
      Class messageClass = Class.forName("rice.pastry.messaging.Message");
      messageClass.getDeclaredMethods();
      if (messageClass.getDeclaredMethod("getSerializationStatus") != null)
        return true;
    }
    catch (Exception e) {} //nothing to do here
    
    return false;
  }
}
