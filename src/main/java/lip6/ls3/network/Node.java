package lip6.ls3.network;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import lip6.ls3.kernel.EndEvent;
import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.RestartEvent;
import lip6.ls3.kernel.StopEvent;
import lip6.ls3.kernel.Time;
import lip6.util.Format;
import lip6.util.Sample;

/**
 * Communicating entities.
 * <p>Simulation is using client/server paradigm.
 * <p>Client "requests" a service and waits for the answer.
 * <p>Server "listens" for requests and "reply" to them.
 * @see lip6.ls3.network.Message
 * @see lip6.ls3.network.Location
 */
public class Node extends Entity {

    private static final Engine engine = Engine.getInstance();
    private static final Network network = Network.getInstance();

    private static final History history = History.getInstance("Node");

    /**
     * Server node (passive)
     */
    public static final byte SERVER = 0;

    /**
     * Client node (active)
     */
    public static final byte CLIENT = 1;

    /**
     * Type of nodes (SERVER, CLIENT, ...)
     * They may be such as active or passive.
     */
    public static final byte TYPES = 2;

    /**
     * Delays are sampled in nanoseconds and divided by this factor to print milliseconds.
     */
    private static final long DELAYS_FACTOR = 1000000;
    private static final String DELAYS_FORMAT = "(%c-%n) %m/%a/%M[%d]ms";

    /**
     * Indexed [node type][direction]. A node type of TYPES or more is out of range.
     */
    private static final Sample [][] modulationDelays = new Sample[TYPES][Network.DIRECTIONS];
    static {
        for(int i = 0; i < modulationDelays.length; i++)
            for(int j = 0; j < modulationDelays[i].length; j++)
                modulationDelays[i][j] =
                    new Sample(DELAYS_FORMAT, DELAYS_FACTOR);
    }

    /**
     * 5 ms in kernel nanoseconds; this is the width of a throughput sampling window.
     */
    private static final long SPEED_SAMPLING = 5000000L; // 5ms
    /**
     * 125 bytes per second make one kilobit per second, matching the Kb/s formats.
     */
    private static final float SPEED_FACTOR = 125f;
    private static final String SPEED_FORMAT_1 = "%a/%MKb/s";
    private static final String SPEED_FORMAT_2 = "%a/%MKb/s (5ms resol.)";

    /**
     * Indexed [node type][direction], like modulationDelays.
     */
    private static final Sample [][] communicationSpeeds = new Sample[TYPES][Network.DIRECTIONS];
    static {
        for(int i = 0; i < communicationSpeeds.length; i++) {
            communicationSpeeds[i][Network.SEND] = 
                new Sample(SPEED_FORMAT_1, SPEED_FACTOR);
            communicationSpeeds[i][Network.RECEIVE] = 
                new Sample(SPEED_FORMAT_2, SPEED_FACTOR);
        }
    }

    private static final String SIZE_FORMAT = "(%c) %m/%a/%MB";

    /**
     * Statistics for one message type: its priority and its sizes indexed [node type][direction].
     */
    private static class MessageDescriptor {
        
        byte priority;
        Sample sizes[][];
        
        MessageDescriptor(byte priority) {
            
            this.priority = priority;
            
            sizes = new Sample[Node.TYPES][Network.DIRECTIONS];
            
            for(int i = 0; i < sizes.length; i++)
                for(int j = 0; j < sizes[i].length; j++)
                    sizes[i][j] = new Sample(SIZE_FORMAT);
        }
    }

    /**
     * Keyed by message type. Every access synchronizes on this map.
     */
    private static final HashMap<String, MessageDescriptor> messageDescriptors =
        new HashMap<String, MessageDescriptor>();

    private static long statsStart;

    /**
     * Elements are ordered by priority, the lowest value first, then by creation sequence, so the
     * send buffer yields messages of one priority first-in, first-out.
     */
    private static class QueueElement implements Comparable<QueueElement> {

	private static int sequence;

	private byte priority;
	private int number;
	Node receiver;
	Message message;

	QueueElement(Node receiver, Message message) {

	    // The sequence is shared by all elements. The class lock keeps the numbers unique when
	    // several threads create elements.
	    synchronized(QueueElement.class) {
		number = sequence++;
	    }

	    priority = message.getPriority();
	    this.receiver = receiver;
	    this.message = message;
	}

	public int compareTo(QueueElement element) {

	    return priority != element.priority ? priority - element.priority
		: number - element.number;
	}
    }

    /*
     * Node name.
     */
    private String nodeName;

    /*
     * Node's type.
     * This will help the network decide of transmission latencies.
     * SERVER or CLIENT (or more)
     */
    private byte nodeType;

    // The node location.
    private Location nodeLocation;

    // Tells if the shared bandwidth is used.
    private boolean isTransmitting;
    // Emission buffer (only used when messages are prioritized).
    private PriorityQueue<QueueElement> sendBuffer;

    // Time at which the emission buffer will become empty.
    private long sendBufferEnd;

    // Time at which the reception buffer will become empty.
    private long receiveBufferEnd;

    /*
     * Number of received messages.
     */
     private int receivedCount;

    /*
     * Number of sent messages.
     */
     private int sentCount;

    /* Sent data since last accounting period. */
    private int periodSizeSent;
    /* Received data since last accounting period. */
    private int periodSizeReceived;
    /* Start of last accounting period (send). */
    private long sendPeriodStart;
    /* Start of last accounting period (receive). */
    private long receivePeriodStart;

    /*
     * Last message sent.
     */
     private Message lastSentMessage;

    /*
     * Last Message received.
     */
     private Message lastReceivedMessage;

    /**
     * Creates a named server in a random location.
     */
    public Node(String nodeName) {
        
        this(nodeName, SERVER, null);
    }
    
    /**
     * Creates a named node in a random location.
     * @param nodeType Type of node.
     */
    public Node(String nodeName, byte nodeType) {
        
        this(nodeName, nodeType, null);
    }
    
    /**
     * Creates a named server in a given location.
     * @param nodeLocation Location of this node (null if random)
     */
    public Node(String nodeName, Location nodeLocation) {
        
        this(nodeName, SERVER, nodeLocation);
    }
    
    /**
     * Creates a named node in a given location.
     * @param nodeType Type of node.
     * @param nodeLocation Location of this node (null if random)
     */
    public Node(String nodeName, byte nodeType, Location nodeLocation) {
	
	this.nodeName = nodeName;
	this.nodeType = nodeType;

        if(nodeLocation != null)
            this.nodeLocation = nodeLocation;
        else
            this.nodeLocation = network.newLocation();
    }
    
    /**
     * Returns the name of this node, e.g "Node name".
     */
    public String toString() {

	return "Node " + nodeName;
    }

    /**
     * Specifies the node's name.
     * @param nodeName The node's name.
     */
    public void setName(String nodeName) {

	this.nodeName = nodeName;
    }

    /**
     * Specifies the node's type.
     * @param nodeType The node's type.
     */
    public void setType(byte nodeType) {

	this.nodeType = nodeType;
    }
    
    /**
     * Gets the location of this node
     * @return The location of this node
     */
    public Location getLocation() {
        
        return nodeLocation;
    }
    
    /**
     * An EndOfTransmission frees the shared channel and sends the next buffered message, one at a
     * time. Any other event is treated as a Reception.
     */
    final protected void process(Event event) {
	
	if(event instanceof EndOfTransmission) {

	    // No more messages to send.
	    if(sendBuffer == null || sendBuffer.size() == 0) {

		isTransmitting = false;
		sendBuffer = null;

		return;
		
	    } else {
		
		QueueElement element = sendBuffer.remove();

		history.performance(this, "sending " + element.message);
		
		network.send(this, element.receiver, element.message);
		sentCount++;
		
		// The next end is counted from now, so consecutive transmissions are spaced by their send
		// times.
		long transmissionEnd =
		    getTime() + network.getSendTime(element.message.getSize());
		
		/* Plans next transmission end */
		engine.schedule(new EndOfTransmission(this, transmissionEnd));
		
		return;
	    }
	}
	
	receivedCount++;

        Message message = ((Reception)event).getMessage();
        long time = event.getTime();
        /* Computes message size. */
        int size = message.getSize();

        // Bytes are accumulated over a 5 ms window. When a message arrives after the window, that
        // window's rate is recorded, e.g. 6250 B gives 6250*1e9/5e6 = 1250000 B/s, or 10000 Kb/s.
        // The long constant keeps the product from overflowing int. The next window starts at this
        // message's time.
        if(time < receivePeriodStart + SPEED_SAMPLING) {
            periodSizeReceived += size;
        } else {
            long speed = periodSizeReceived * Time.ONE_SECOND / SPEED_SAMPLING;
            communicationSpeeds[nodeType][Network.RECEIVE].add(speed);
            receivePeriodStart = time;
            periodSizeReceived = size;
        }

        /* Registers message reception statistics. */
        registerMessage(nodeType, Network.RECEIVE, message);

        // A message waits until the previous reception has finished; the wait is max - time.
        long max = Math.max(receiveBufferEnd, time);
        
        if(modulationDelays[nodeType][Network.RECEIVE].add(max - time))
            history.trace(message + " " + "receive-waits" + " " +
                          (max - time)/DELAYS_FACTOR + "ms" + " " +
                          "for" + " " + lastReceivedMessage);
        
        lastReceivedMessage = message;
        
        long receiveTime = network.getReceiveTime(size);
        
        // A zero receive time leaves receiveBufferEnd unchanged and does not advance time.
        if(receiveTime != 0) {
            receiveBufferEnd = max + receiveTime;
            
            /* Advances to the end of reception. */
            advanceTime(receiveTime);
        }
	
	// Calls client: the true receiver
	process(message);
    }

    /**
     * Sends a message to another node (equivalent to <b>network.send()</b>).
     * @param node Node to send message to.
     * @param message Message to send.
     */
    public void send(Node node, Message message) {

	/*
	 * Assumes the header can be null.
	 */
	Header header = message.getHeader();
	// The emitter is stamped before the message is handed to the network.
	if(header != null) header.setEmitter(this);

        long time = getTime();

	/* Computes message size. */
	int size = message.getSize();

        if(time < sendPeriodStart + SPEED_SAMPLING) {
            periodSizeSent += size;
        } else {
            long speed = periodSizeSent * Time.ONE_SECOND / SPEED_SAMPLING;
            communicationSpeeds[nodeType][Network.SEND].add(speed);
            sendPeriodStart = time;
            periodSizeSent = size;
        }

        /* Registers message emission statistics. */
        registerMessage(nodeType, Network.SEND, message);

	// In prioritized mode the node has one shared channel. One message is in flight, and the
	// others are buffered until EndOfTransmission.
	if(Network.configuration.prioritizedMessages) {

	    /* Shared bandwith is used. */
	    if(isTransmitting) {
	    
		if(sendBuffer == null)
		    sendBuffer = new PriorityQueue<QueueElement>();
	    
		sendBuffer.add(new QueueElement(node, message));
		
		return;
		
	    } else {

		// The message leaves at once, and the channel stays busy until transmissionEnd.
		network.send(this, node, message);

		/* Starts transmission. */
		isTransmitting = true;
		
		sentCount++;
		
		long transmissionEnd = time + network.getSendTime(size);
		
		/* Plans end of transmission. */
		engine.schedule(new EndOfTransmission(this, transmissionEnd));

		return;
	    }
	}

	// Otherwise the message leaves immediately, and sendBufferEnd only tracks the emission
	// backlog. E.g. with the backlog ending at 10 ms, now 4 ms and a 3 ms send time, a 6 ms wait
	// is recorded and the backlog ends at 13 ms.
	network.send(this, node, message);

	sentCount++;

	long max = Math.max(sendBufferEnd, time);

        if(modulationDelays[nodeType][Network.SEND].add(max - time))
            history.trace(message + " " + "send-waits" + " " +
                          (max - time)/DELAYS_FACTOR + "ms" + " " +
                          "for" + " " + lastSentMessage);

        lastSentMessage = message;

	sendBufferEnd = max + network.getSendTime(size);
    }

    /*
     * Returns the date at which the sending of the previous call will be over.
     */
    long getSendEnd() {

	long time = getTime();

	// In prioritized mode the buffer handles queuing, so the current time is returned.
	if(Network.configuration.prioritizedMessages)
	    return time;

	// An expired backlog is moved up to now.
	if(sendBufferEnd < time) sendBufferEnd = time;

	return sendBufferEnd;
    }

    /**
     * Puts a node in an "idle" state during a period of time.
     * @param duration Duration of sleep.
     */
    public final void sleep(long duration) {
	
	advanceTime(duration);
    }

    /**
     * Puts a node in an "activity" state during a period of time.
     * @param duration Duration of computation.
     */
    public final void compute(long duration) {

	advanceTime(duration);
    }
    
    /**
     * Processes a message (e.g. a request).
     * @param message Message to process.
     */
    protected void process(Message message) {
    }
  
    /*
     * Initializes the node.
     */
    public void init(InitEvent event) {

	super.init(event);
    }

    /*
     * Pauses the node.
     */
    protected void stop(StopEvent event) {

	super.stop(event);
    }

    /*
     * Restarts the node.
     */
    protected void restart(RestartEvent event) {

	super.restart(event);
    }

    /**
     * Reports statistics.
     */
    public void end(EndEvent event) {

	super.end(event);

	String elapsed = currentTimeMillis() + "ms elapsed, ";

        information(elapsed +
		    sentCount + " messages sent, " +
		    receivedCount + " messages received");
    }

    static Sample [][] getModulationDelays() {

	return modulationDelays;
    }

    static Sample [][] getCommunicationSpeeds() {

	return communicationSpeeds;
    }

    /**
     * Prints one line per message type, sorted as strings, so the order follows the printed
     * priority and then the type name. A priority of -1 marks a type seen with several priorities.
     */
    static void reportStatistics() {

        synchronized(messageDescriptors) {

            Set<Map.Entry<String, MessageDescriptor>> set = messageDescriptors.entrySet();
            Iterator<Map.Entry<String, MessageDescriptor>> iterator = set.iterator();
            
            String [] strings = new String[set.size()];
            int index = 0;
            
            while(iterator.hasNext()) {
                
                Map.Entry<String, MessageDescriptor> map = iterator.next();
                MessageDescriptor descriptor = map.getValue();

                String s = "(";
                s += Format.pad(descriptor.priority + "", 2, Format.RIGHT);
                s += ") ";
                s += Format.pad(map.getKey(), 30);
                
                s += " - ";
                
                s += "clients: ";
                s += Format.pad(descriptor.sizes[CLIENT][Network.SEND] + "", 20, Format.RIGHT);
                s += " - ";
                s += Format.pad(descriptor.sizes[CLIENT][Network.RECEIVE] + "", 20, Format.RIGHT);
                
                s += ", ";
                
                s += "servers: ";
                s += Format.pad(descriptor.sizes[SERVER][Network.SEND] + "", 20, Format.RIGHT);
                s += " - ";
                s += Format.pad(descriptor.sizes[SERVER][Network.RECEIVE] + "", 20, Format.RIGHT);
                
                strings[index++] = s;
            }
            
            Arrays.sort(strings);
            
            for(String s: strings)
                history.performance(s);
        }
    }

    /**
     * Clears the shared samples and descriptors. The per-node sent and received counters are kept.
     */
    static void resetStatistics() {

	history.trace(null, "resetting nodes statistics");

        statsStart = network.getTime();

	for(Sample [] samples: modulationDelays)
	    for(Sample sample: samples)
		sample.reset();

	for(Sample [] samples: communicationSpeeds)
	    for(Sample sample: samples)
		sample.reset();

        synchronized(messageDescriptors) {

            messageDescriptors.clear();
        }
    }

    /**
     * Once a type has been seen with two different priorities, its priority becomes -1 and stays
     * -1.
     */
    private static void registerMessage(byte type, int direction, Message message) {

        synchronized(messageDescriptors) {

            MessageDescriptor descriptor = messageDescriptors.get(message.getType());

            if(descriptor == null) {
                
                descriptor = new MessageDescriptor(message.getPriority());
                messageDescriptors.put(message.getType(), descriptor);
            }

            if(descriptor.priority != message.getPriority()) descriptor.priority = -1;

            descriptor.sizes[type][direction].add(message.getSize());
        }
    }
}
