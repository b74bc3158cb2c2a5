package lip6.ls3.network;

import lip6.ls3.kernel.KernelConfiguration;
import lip6.util.Configuration;

/**
 * Network configuration.
 */
public final class NetworkConfiguration extends Configuration {
    
    /**
     * Each row pairs a command-line flag with the name of the field it sets and its help text.
     * Rows with a null flag and field only carry heading text.
     */
    private static final String [][] OPTIONS = {
	{ null, null, "LS3 network options:" },
	{ "-prior", "prioritizedMessages", "send messages according to their priority" },
	{ "-bwdth", "nodeBandwidth", "node interface [download:upload] bandwidth (in Kb/s, -1: unlimited)" },
	{ null, null, "" },
	{ "-topol", "networkTopology", "network topology [\"\"|Local|Twolevel|Sphere|Inet]" },
	{ "-delay", "networkLatency", "network transmission latency (in ms)" },
	{ "-jitter", "jitterRate", "transmission latency jitter (in %)" },
	{ "-mloss", "lossRate", "message loss rate (in %)" },
    };

    /**
     * This must be declared before instance. Static initializers run in textual order, and the
     * constructor passes this value to the superclass.
     */
    private static final KernelConfiguration underlying = KernelConfiguration.getInstance();

    private static final NetworkConfiguration instance = new NetworkConfiguration();

    /**
     * The network topology.
     * @see lip6.ls3.network.Network
     * @see lip6.ls3.network.Location
     */
    // "" (default), Local, Sphere, Twolevel, Inet
    public String networkTopology = "";

    /**
     * Loop latency.
     * @see lip6.ls3.network.Network
     */
    public float loopLatency = 0.0f;

    /**
     * Local network latency.
     * @see lip6.ls3.network.TwolevelNetwork
     * @see lip6.ls3.network.Network
     */
    public float localLatency = 0.0f;

    /**
     * Network latency.
     * @see lip6.ls3.network.Network
     */
    public float networkLatency = 0.0f;

    /**
     * Loop latency.
     * @see lip6.ls3.network.Network
     */
    public long kernelLoopLatency;

    /**
     * Local network latency.
     * @see lip6.ls3.network.TwolevelNetwork
     * @see lip6.ls3.network.Network
     */
    public long kernelLocalLatency;

    /**
     * Network latency.
     * @see lip6.ls3.network.Network
     */
    public long kernelNetworkLatency;

    /**
     * Network jitter rate.
     * @see lip6.ls3.network.Network
     */
    public float jitterRate = 0.0f;

    /**
     * Network loss rate.
     * @see lip6.ls3.network.Network
     */
    public float lossRate = 0.0f;

    /**
     * Send function.
     * @see lip6.ls3.network.Network
     */
    public String sendFunction = "";

    /**
     * Receive function.
     * @see lip6.ls3.network.Network
     */
    public String receiveFunction = "";

    /**
     * Node bandwidth.
     * @see lip6.ls3.network.Node
     */
    public String nodeBandwidth = "-1:-1";

    /*
     * Node download bandwidth.
     * @see lip6.ls3.network.Node
     */
    public int downloadBandwidth = Network.UNSPECIFIED;

    /*
     * Node upload bandwidth.
     * @see lip6.ls3.network.Node
     */
    public int uploadBandwidth = Network.UNSPECIFIED;

    /**
     * Message priority.
     * @see lip6.ls3.network.Message
     */
    public boolean prioritizedMessages = false;

    /**
     * Number of LANs.
     */
    public int LANCount = 0;

    /**
     * Number of hosts on a LAN.
     */
    public int hostCount = 0;

    /**
     * Private so that getInstance is the only way to reach the configuration.
     */
    private NetworkConfiguration() {

	// The options table and file name are registered with the superclass before loadFile reads the
	// file.
	super(OPTIONS, ".LS3_network_properties", underlying);
	// Reads the file
	loadFile();
    }

    /**
     * Retrieves the unique configuration.
     * @return Network configuration
     */
    public static NetworkConfiguration getInstance() {
	
	return instance;
    }

    /**
     * Mode 0 only delegates to the superclass. Other modes also derive the bandwidth and kernel
     * latency fields from the parsed values, and mode 2 also reports unrecognised arguments.
     */
    public String [] parseArgs(String [] args, int mode) {

	if(mode == 0) return super.parseArgs(args, 0);

	String [] remaining;
        
	remaining = super.parseArgs(args, 1);
	
	/* Parses node bandwidth. */
	if(!nodeBandwidth.equals("")) {
	    // The value must look like "download:upload". Without a colon, indexing [1] throws; the
	    // error is reported and the fields keep their previous values.
	    try {
		downloadBandwidth = 
		    Integer.parseInt(nodeBandwidth.split(":")[0]);
		uploadBandwidth = 
		    Integer.parseInt(nodeBandwidth.split(":")[1]);
	    } catch(Exception e) {
		printError("nodeBandwidth", "value parsing error (" + e + ")");
	    }
	    // Zero is rejected, and -1 means unlimited.
	    if(downloadBandwidth == 0 || uploadBandwidth == 0)
		printError("nodeBandwidth", "values must be positive or -1");
	}
	
	/* Parses latencies. */
	kernelLoopLatency = (long) (loopLatency*1e6f);
	// Latencies are given in ms and converted to kernel nanoseconds, e.g. 2.5 ms becomes 2500000;
	// any fraction of a nanosecond is truncated.
	kernelLocalLatency = (long) (localLatency*1e6f);
	kernelNetworkLatency = (long) (networkLatency*1e6f);
        
	if(mode == 2) {
            setParseMode(2);
	    printUnknown(remaining);
	}
        
        parseDone();

	return remaining;
    }
}
