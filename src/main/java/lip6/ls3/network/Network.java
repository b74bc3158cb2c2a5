package lip6.ls3.network;

import java.util.StringTokenizer;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.Event;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.kernel.Logger;
import lip6.ls3.kernel.Scheduler;
import lip6.util.Endable;
import lip6.util.Epilog;
import lip6.util.Sample;

/**
 * the simulation and tracking for a simulated network.
 *
 * <p>
 * The <code>Network</code> class prescribes the transit latency between node
 * locations, models jitter, message loss and bandwidth modulation, keeps basic
 * statistics on the transmission of messages and is also the
 * <code>Scheduler</code> of the simulation.
 *
 * <p>
 * The actual network is the subclass named after the configured topology.
 */
public class Network implements Logger, Scheduler, Endable {

    /**
     * the unit of the jitter rate (percent).
     */
    protected static final int JITTER_RATE_UNIT = 100;

    /**
     * the unit of the loss rate (percent).
     */
    protected static final int LOSS_RATE_UNIT = 100;

    /**
     * the sign of jitter rate expressed in percent.
     */
    protected static final String JITTER_RATE_SIGN = "%";

    /**
     * the sign of loss rate expressed in percent.
     */
    protected static final String LOSS_RATE_SIGN = "%";

    /**
     * This divides bits into bytes when modulation sizes are parsed.
     */
    static final int BITS_IN_BYTE = 8;

    /**
     * This turns kilobits into bits for configured bandwidths and scales the bandwidth text.
     */
    static final int BITS_IN_KILOBITS = 1000;

    /**
     * Squared, this turns milliseconds into nanoseconds, and it is the 1000 ms period used for
     * bandwidth.
     */
    static final int MILLIS_IN_SECOND = 1000;

    /**
     * the value of a bandwidth that is not specified.
     */
    static final int UNSPECIFIED = -2;

    /**
     * the flag for using unbounded bandwidth (only modulated by latency).
     */
    static final int UNLIMITED = -1;

    /**
     * This is the index of the send direction. In the Node statistic tables, SEND as the first
     * index selects servers.
     */
    static final int SEND = 0;

    /**
     * This is the index of the receive direction. In the Node statistic tables, RECEIVE as the
     * first index selects clients.
     */
    static final int RECEIVE = 1;

    /**
     * the number of directions, SEND and RECEIVE.
     */
    static final int DIRECTIONS = 2;

    // modulation layers
    private static final int SIZES = 0;

    /**
     * This is the second layer of a modulation function: latencies in nanoseconds, paired by rank
     * with SIZES.
     */
    private static final int LATENCIES = 1;

    /**
     * the number of layers of a modulation function.
     */
    private static final int AXES = 2;

    protected static final NetworkConfiguration configuration = NetworkConfiguration
            .getInstance();

    protected static final History history = History.getInstance("Network");

    protected static final Engine engine = Engine.getInstance();

    protected static final LS3Random random = new LS3Random();

    /**
     * Static fields initialize in textual order. configuration, history, engine and random are set
     * before the block below constructs the instance that uses them.
     */
    private static Network instance;

    protected static boolean noTopology;

    // loads the network class named after the configured topology
    static {
        String topology = configuration.networkTopology;
        // With no topology, the class name built below is this base Network class itself.
        noTopology = topology.equals("");
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            String networkClassName = "lip6.ls3.network." + topology
                    + "Network";
            // The topology class must have a no-argument constructor reachable from this package.
            // Any other failure falls to the generic catch.
            Class networkClass = loader.loadClass(networkClassName);
            instance = (Network) networkClass.newInstance();
        } catch (ClassNotFoundException e) {
            System.err.println(".LS3_network_properties: could not find '"
                    + topology + "' topology");
            // A missing topology class ends the process with status 1.
            System.exit(1);
        } catch (Exception e) {
            System.err.println(".LS3_network_properties: could not load '"
                    + topology + "' topology");
            System.exit(1);
        }
    }

    /**
     * the time spent on the transmission of a message between two nodes.
     */
    protected Sample transitTime;

    /**
     * the time spent on the transmission of dropped messages.
     */
    protected Sample droppedTime;

    /**
     * the distribution of message size over sent messages.
     */
    protected Sample messageSize;

    /**
     * the functions for the modulation of send and receive latencies. The
     * first layer holds message sizes in bytes and the second the
     * corresponding latencies in nanoseconds.
     */
    private float[][] sendFunction;

    private float[][] receiveFunction;

    /**
     * the time the statistics were last reset.
     */
    protected long statsStart;

    /**
     * builds the network and installs it as the scheduler of the engine.
     */
    protected Network() {
        transitTime = new Sample(1e6f);
        droppedTime = new Sample(1e6f);
        messageSize = new Sample();
        // Both layers start null, and a null SIZES layer means no modulation.
        sendFunction = new float[AXES][];
        receiveFunction = new float[AXES][];
        Epilog.addEnd(this);
        engine.setScheduler(this);
        // This must run before the description below, because getBandwidth() reads both functions.
        setModulationLatencies();
        // add network description
        String spec;
        if (noTopology)
            spec = "not using any network topology";
        else {
            spec = "network latency: " + configuration.networkLatency + "ms";
            spec += " (" + configuration.jitterRate + JITTER_RATE_SIGN
                    + " jitter";
            spec += ", " + configuration.lossRate + LOSS_RATE_SIGN + " loss)";
            spec += ", bandwidth: " + getBandwidth(receiveFunction) + " down";
            spec += " - " + getBandwidth(sendFunction) + " up";
        }
        history.information(this, spec);
    }

    /**
     * returns the instance of the configured network topology.
     *
     * @return any subclass of the current configured network topology
     */
    public static Network getInstance() {
        return instance;
    }

    /**
     * returns the tag for this class used to log messages.
     *
     * @return this logger name
     */
    public String toString() {
        return "Network";
    }

    /**
     * returns the clock time of the network.
     *
     * @return the current virtual time of the engine
     */
    public final long getTime() {
        return engine.getTime();
    }

    // Network interface

    /**
     * sends a message on behalf of a node.
     *
     * @param sender the node that sends the message
     * @param receiver the node that must receive the message
     * @param message the message to send
     */
    public final void send(Node sender, Node receiver, Message message) {
        // compute message size
        int size = message.getSize();
        // The size is recorded before the loss draw, so dropped messages count too.
        messageSize.add(size);
        // schedule reception according to emission and transit delays
        long time = sender.getSendEnd();
        long transitTime = getTransitTime(sender.getLocation(),
                receiver.getLocation(), size);
        // A transit time of 0 counts as delivered. Only a negative value means the message was
        // dropped.
        if (transitTime >= 0)
            // if no error, send message after transit delay
            sender.schedule(new Reception(receiver, time + transitTime, message));
        else {
            // if dropped, mark time at failure
            Reception reception = new Reception(receiver, time - transitTime,
                    message);
            sender.schedule(reception);
            sender.cancel(reception);
        }
    }

    /**
     * returns a new location on the network.
     *
     * @return a location on the network
     */
    public Location newLocation() {
        // The base network has no locations. The loopback test in getTransitTime excludes null, so
        // two null locations are not a loop.
        return null;
    }

    /**
     * computes the transit latency between locations.
     *
     * @param sendLocation the sending location
     * @param receiveLocation the receiving location
     * @return the latency between locations
     */
    public long getTransitLatency(Location sendLocation, Location receiveLocation) {
        return 0;
    }

    /**
     * models the transmission of a message of a size from a location to another
     * location.
     *
     * @param sendLocation the location of the sender
     * @param receiveLocation the location of the receiver
     * @param size the size of the message in bytes
     * @return the latency for this message transmission, or its reciprocal
     *         negative value if the message was lost
     */
    public long getTransitTime(Location sendLocation, Location receiveLocation,
            int size) {
        // if local then message is looping back
        if (sendLocation == receiveLocation && sendLocation != null)
            return configuration.kernelLoopLatency;
        // get latency due to location
        long latency = getTransitLatency(sendLocation, receiveLocation);
        // compute a single link latency
        latency += getJitter(latency, configuration.jitterRate);
        // loss rate effect
        if (dropMessage(configuration.lossRate)) {
            // The drop is sampled as a positive duration and returned negated, as send() expects.
            droppedTime.add(latency);
            return -latency;
        }
        transitTime.add(latency);
        return latency;
    }

    /**
     * models latency in node message reception processing.
     *
     * @param size the size of the message sent
     * @return the time a node is blocked in reception
     */
    final long getReceiveTime(int size) {
        return getModulationLatency(size, receiveFunction);
    }

    /**
     * models latency in node message sending processing.
     *
     * @param size the size of the message sent
     * @return the time a node is blocked in sending
     */
    final long getSendTime(int size) {
        return getModulationLatency(size, sendFunction);
    }

    // scheduler interface

    /**
     * determines the independence of two events.
     *
     * <p>
     * Two events are considered independent only if both are receptions and
     * their difference in scheduling is lower than the minimum transit latency
     * between their receivers, considering the worst case jitter.
     *
     * @param currentEvent the current event
     * @param otherEvent an event still to be processed
     * @return true if they are independent
     */
    public final boolean areIndependent(Event currentEvent, Event otherEvent) {
        // exception events
        if (!(currentEvent instanceof Reception)
                || !(otherEvent instanceof Reception))
            return false;
        // compare scheduled times
        long currentTime = currentEvent.getTime();
        // Casting to Node below assumes every Reception is addressed to a Node.
        long otherTime = otherEvent.getTime();
        // compute latency
        Node currentReceiver = (Node) currentEvent.getEntity();
        Node otherReceiver = (Node) otherEvent.getEntity();
        // The bound is the latency between the two receivers minus the largest possible jitter.
        // With 100 and 10%, the bound is 90: a gap of 89 is independent, 90 is not.
        long latency = getTransitLatency(currentReceiver.getLocation(),
                otherReceiver.getLocation());
        // compute latency considering worst case jitter
        if (latency - getMaximumJitter(latency, configuration.jitterRate) <= otherTime
                - currentTime)
            return false;
        return true;
    }

    /**
     * returns the maximum lookahead of the simulation.
     *
     * @return the kernel network latency
     */
    public final long getMaximumLookAhead() {
        // Lookahead is the kernel latency, independent of topology and jitter.
        return configuration.kernelNetworkLatency;
    }

    /**
     * ends this network cleanly, logging observations.
     */
    public void end() {
        long dropped = droppedTime.getCount();
        long successful = transitTime.getCount();
        long total = dropped + successful;
        // With nothing sent, the node delay, speed and statistic reports are all skipped.
        if (total == 0) {
            history.information(this, "no message sent");
            return;
        }
        // count messages
        String spec = total + " messages sent";
        // Without a topology, the drop figure is left out.
        if (noTopology)
            ;
        else if (dropped == 0)
            spec += " (none dropped)";
        else
            spec += " (" + (dropped * 100) / total + "% dropped)";
        // show transit latency
        spec += ", " + transitTime + "ms transit latency";
        // show message sizes if any message contained one
        if (messageSize.getMaximum() != 0)
            spec += ", " + messageSize + "B message size";
        history.information(this, spec);
        // report modulation delays reported by nodes
        Sample[][] delays = Node.getModulationDelays();
        // The first index selects the node role (RECEIVE for clients, SEND for servers), and the
        // second the direction.
        spec = delays[RECEIVE][SEND] + " send - ";
        spec += delays[RECEIVE][RECEIVE] + " receive delay for clients";
        history.information(this, spec);
        spec = delays[SEND][SEND] + " send - ";
        spec += delays[SEND][RECEIVE] + " receive delay for servers";
        history.information(this, spec);
        // report communication speeds reported by nodes
        Sample[][] speeds = Node.getCommunicationSpeeds();
        spec = speeds[RECEIVE][SEND] + " send - ";
        spec += speeds[RECEIVE][RECEIVE] + " receive speed for clients";
        history.information(this, spec);
        spec = speeds[SEND][SEND] + " send - ";
        spec += speeds[SEND][RECEIVE] + " receive speed for servers";
        history.information(this, spec);
        // have nodes log their non-network statistics
        Node.reportStatistics();
    }

    /**
     * clears all statistics from this network and it nodes.
     */
    public void resetStatistics() {
        // set start timer
        statsStart = getTime();
        // statsStart marks when the statistics were reset, for measuring over the new period.
        transitTime.reset();
        droppedTime.reset();
        messageSize.reset();
        Node.resetStatistics();
    }

    // internal stuff

    /**
     * returns a random jitter for a base latency and a jitter rate in percent.
     */
    protected final long getJitter(long baseLatency, float jitterRate) {
        if (jitterRate == 0)
            return 0;
        // The random part spans [-1, 1) times the rate. With 100 and 10%, jitter falls in [-10,
        // 10), truncated toward zero.
        return (long) (baseLatency * (2 * (random.nextFloat() - .5f) * jitterRate / 100));
    }

    /**
     * returns the maximum jitter for a base latency and a jitter rate in percent.
     */
    protected final long getMaximumJitter(long baseLatency, float jitterRate) {
        if (jitterRate == 0)
            return 0;
        // This is the bound used by areIndependent. With 100 and 10%, the result is 10.
        return (long) (baseLatency * (jitterRate) / 100);
    }

    /**
     * asks whether a message is lost
     */
    protected final boolean dropMessage(float lossRate) {
        if (lossRate == 0)
            return false;
        // A rate of 5 drops a message with probability 0.05.
        return (random.nextFloat() < lossRate / 100);
    }

    /**
     * returns the latency modulation for a specific size of message.
     */
    protected final long getModulationLatency(int messageSize,
            float[][] transitions) {
        // no modulation function available
        if (transitions[SIZES] == null)
            return 0;
        // search for the end of the current message latency range
        float dataSize = messageSize;
        // The sizes increase strictly, as checked when parsed. A message must be at least sizes[0]
        // so that rank ends at 1 or more.
        float[] sizes = transitions[SIZES];
        // rank becomes the first size above the message. Messages beyond the last size stay on the
        // last segment and extrapolate its slope.
        int rank = 0;
        for (; rank < sizes.length; rank++)
            if (sizes[rank] > dataSize)
                break;
        // if at end of range
        if (rank >= sizes.length)
            rank--;
        // compute message latency using the current delay modulation piece
        int last = rank - 1;
        float[] latencies = transitions[LATENCIES];
        // A flat segment returns its latency unchanged.
        if (latencies[rank] == latencies[last])
            return (long) latencies[rank];
        // The segment starts at its first pair and follows its slope. For "8000:1000", sizes are
        // [0, 1000] B and latencies [0, 1e9] ns, so 500 B gives 5e8 ns.
        return (long) (latencies[last] + (latencies[rank] - latencies[last])
                / (sizes[rank] - sizes[last]) * (dataSize - sizes[last]));
    }

    /**
     * builds the function that modulates delays based on bandwidth.
     */
    private void setModulationLatencies() {
        // if bandwidth is specified, use that value
        if (configuration.downloadBandwidth != UNSPECIFIED) {
            // A given download bandwidth rebuilds both functions as one pair, bits per 1000 ms.
            // For example, 512 gives "512000:1000". UNLIMITED gives an empty function.
            int down = configuration.downloadBandwidth;
            configuration.receiveFunction = down == UNLIMITED ? ""
                    : (down * BITS_IN_KILOBITS) + ":" + MILLIS_IN_SECOND;
            int up = configuration.uploadBandwidth;
            configuration.sendFunction = up == UNLIMITED ? ""
                    : (up * BITS_IN_KILOBITS) + ":" + MILLIS_IN_SECOND;
        }
        // set send and reception latencies
        setModulationLatency(configuration.receiveFunction, receiveFunction);
        setModulationLatency(configuration.sendFunction, sendFunction);
    }

    /**
     * reads and parses the specified modulation latencies.
     */
    private void setModulationLatency(String modulation, float[][] transitions) {
        // Whitespace separates the "bits:milliseconds" pairs.
        StringTokenizer tokenizer = new StringTokenizer(modulation);
        int size = tokenizer.countTokens();
        // if no parameter, no modulation
        if (size == 0)
            return;
        // if a single parameter, start the function at the origin
        if (size == 1) {
            // A lone pair gets a 0:0 origin, so its segment starts from zero.
            tokenizer = new StringTokenizer("0:0 " + modulation);
            size = tokenizer.countTokens();
        }
        // create two arrays with all the parts on this side
        float[] sizes = new float[size];
        float[] latencies = new float[size];
        // parse this arrays and check that the sizes are increasing
        try {
            for (int i = 0; tokenizer.hasMoreTokens(); i++) {
                // A token without a colon fails on pair[1] and goes to the catch below.
                String[] pair = tokenizer.nextToken().split(":");
                // translate bits to bytes
                sizes[i] = Float.parseFloat(pair[0]) / BITS_IN_BYTE;
                // translate milliseconds into nanoseconds
                latencies[i] = Float.parseFloat(pair[1])
                        * (MILLIS_IN_SECOND * MILLIS_IN_SECOND);
                // Sizes must increase strictly. An equal or smaller size is a parse error.
                if (i > 0 && sizes[i - 1] >= sizes[i])
                    throw new Exception("message sizes do not increase");
            }
        } catch (Exception e) {
            // Any malformed function ends the process with status 1.
            System.err.println(".LS3_network_properties: could not parse "
                    + modulation + " - " + e);
            System.exit(1);
        }
        // if non null latency for largest message then install as modulation
        // function for this parameter
        if (latencies[size - 1] != 0) {
            transitions[SIZES] = sizes;
            transitions[LATENCIES] = latencies;
        }
    }

    /**
     * returns a string describing the bandwidth determined from a modulation
     * function.
     */
    private String getBandwidth(float[][] modulationFunction) {
        if (modulationFunction[SIZES] == null)
            return "unlimited";
        int last = modulationFunction[SIZES].length - 1;
        // This gives bits per second from the last pair, bytes × 8 × 1e9 / ns. For example, 64000
        // B over 1e9 ns gives 512000, shown as "512 Kb/s".
        int bandwidth = (int) (modulationFunction[SIZES][last] * BITS_IN_BYTE
                * 1e9f / modulationFunction[LATENCIES][last]);
        if (bandwidth < BITS_IN_KILOBITS)
            return bandwidth + " b/s";
        // Each step divides by 1000 and truncates, so 1500000 b/s shows as "1 Mb/s".
        bandwidth /= BITS_IN_KILOBITS;
        if (bandwidth < BITS_IN_KILOBITS)
            return bandwidth + " Kb/s";
        bandwidth /= BITS_IN_KILOBITS;
        if (bandwidth < BITS_IN_KILOBITS)
            return bandwidth + " Mb/s";
        bandwidth /= BITS_IN_KILOBITS;
        return bandwidth + " Gb/s";
    }

}
