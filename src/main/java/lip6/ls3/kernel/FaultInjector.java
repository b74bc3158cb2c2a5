package lip6.ls3.kernel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Vector;

import lip6.util.Format;
import lip6.util.Sample;

/**
 * Each trace line holds six space-separated fields. Only the name, start and duration columns are
 * used.
 */
public class FaultInjector implements Logger {

    /** Milliseconds count in this trace */
    private final static int MILLIS_IN_SECOND = 1000;

    /** Constants for column indexes */
    private final static int ADDRESS = 0;
    private final static int DUMMY1  = 1;
    private final static int DUMMY2  = 2;
    private final static int DUMMY3  = 3;
    private final static int START = 4;
    private final static int DURATION = 5;
    private final static int FIELDS  = 6;

    /** The scheduling engine */
    private static final Engine engine = null;

    private static final History history =
				History.getInstance("FaultInjector");

    /** The kernel configuration. May not be null */
    private final static KernelConfiguration configuration =
                                KernelConfiguration.getInstance();

    /** The table relating each entity to its profile in terms
     *  of [stop, run] pairs of delays (in seconds). */
    private HashMap<String, long[]>   entityProfiles;

    /** The trace file containing the failure data */
    private String traceFile;

    /** Returns the engine time. */
    public long getTime() {
        return engine.getTime();
    }

    /** Load profiles for all entities. Skipped and erroneous lines are
     *  written into the traceFile.err file. */
    void
    loadProfiles(String traceFile) {
	this.traceFile = traceFile;
	// A profile is {first start, duration, gap, duration, ...} in seconds. For example, runs at 10
	// for 5 and at 30 for 4 give {10, 5, 15, 4}.
	entityProfiles = new HashMap();
	int index = 0, errors = 0, skipped = 0;
	long lastStart = 0;
        try {
	    BufferedReader input = new BufferedReader(new FileReader(traceFile));
	    BufferedWriter error = new BufferedWriter(new FileWriter(traceFile+".err"));
	    String line;
	    while( (line = input.readLine()) != null) {
		index++;
		// The split uses a single space, so any other field count aborts the whole load.
		String[] record = line.split(" ");
		if(record.length != FIELDS)
		    throw new NoSuchFieldException("missing fields");
		String  entityName = record[ADDRESS];
		long    when = Long.parseLong(record[START]);
		long    delay = Long.parseLong(record[DURATION]);
		// skip zero-delay run
		if(delay <= 0) {
		    // Runs with zero or negative duration are logged to the .err file and counted, but not
		    // stored.
		    skipped++;
		    error.write(line+": skipped\n");
		    continue;
		}		
		// we presently assume that the trace is *globally* sorted
		// (however, individual IPs would be OK): the following
		// exception will occur as soon as the trace lines are
		// out of order
		if(when < lastStart)
		    throw new IllegalArgumentException("time goes backward");
		lastStart = when;
		// get its profile
		long[] profile = entityProfiles.get(entityName);
		if(profile == null) {
		    // first line for this ip
		    entityProfiles.put(entityName, new long[] {when, delay});
		} else if(profile[0] < 0) {
		    // previously got an error on this ip
		    error.write(line+": previous error on this id\n");
		    continue;
		} else {
		    // check time continuity
		    long accumulator = 0;
		    long[] xProfile = new long[profile.length+2]; // extended copy
		    for(int i = 0; i < profile.length; i++) {
			xProfile[i] = profile[i];
			accumulator += profile[i];
		    }
		    // The sum of all stored values is the end of the last run, so the difference is the
		    // stop gap before this run. Overlapping runs give a negative gap.
		    long stopDelay = when-accumulator;
		    if(stopDelay < 0) {
			// cannot stay consistent, so ignore further
			// records for this IP
			errors++;
			// {-1} marks the entity as broken. Its later lines go to the .err file, and
			// reportStats() drops it.
			entityProfiles.put(entityName, new long[] {-1});
			error.write(line+": time goes backward\n");
		    } else {
			xProfile[xProfile.length-2] = stopDelay;
			xProfile[xProfile.length-1] = delay;
			entityProfiles.put(entityName, xProfile);
		    }
		}
	    }
	    input.close();
	    error.close();
	    String result = "traceFile "+traceFile+" loaded: ";
	    result += skipped+" lines skipped, "; 
	    result += errors+" lines with error";
	    System.out.println(result);
	} catch (Exception e) {
	    String result = "could not load traceFile "+traceFile+": ";
	    result += index > 0 ? "line "+index+": " : "";
	    result += e;
	    System.err.println(result);
	    // Any parse or I/O failure, including a wrong field count or trace time going backward,
	    // ends the JVM with status 1.
	    System.exit(1);
	}
    }

    private static class Event
    implements Comparable<Event> {

	long time;
	boolean start;

	Event(long time, boolean start) {
	    this.time = time;
	    this.start = start;
	}
	
	public int compareTo(Event event) {
	    // Ordering is by time only.
	    return time == event.time ? 0 : time < event.time ? -1 : 1;
	}
    }


    /** Report statistics on this traceFile */
    private void
    reportStats() {
	long traceTime = 0L;
	int  entities = 0;
	Sample entityRuns = new Sample();
	Vector<Integer> histogram = new Vector<Integer>();
	Sample running = new Sample();
	Sample stopped = new Sample();
	// A queue keeps events of equal time, which a sorted set would merge.
	PriorityQueue<Event> events = new PriorityQueue<Event>();
	for(Iterator<String> i = entityProfiles.keySet().iterator(); i.hasNext();) {
	    String entityName = i.next();
	    long[] profile = entityProfiles.get(entityName);
	    if(profile[0] < 0) { // IP with error
		i.remove();
		continue;
	    }
	    long finishTime = 0L;
	    int runs = profile.length/2;
	    for(int run = 0; run < runs; run++) {
		stopped.add(profile[2*run]);
		running.add(profile[1+2*run]);
		// Absolute start and finish times are rebuilt by adding up the gaps and durations.
		long startTime = finishTime+profile[2*run];
		events.add(new Event(startTime, true));
		finishTime = startTime+profile[1+2*run];
		events.add(new Event(finishTime, false));
	    }
	    if(finishTime > traceTime)
		traceTime = finishTime;
	    entityRuns.add(runs);
	    // The histogram is indexed by run count, and slots are autoboxed Integers, 0 when no
	    // entity has that many runs. Slot 0 is never printed.
	    if(runs < histogram.size()) {
		int value = histogram.elementAt(runs);
		histogram.setElementAt(++value, runs);
	    } else {
		while(histogram.size() <= runs)
		    histogram.add(0);
		histogram.setElementAt(1, runs);
	    }
	}
	long activity = 0L;
	long maxRunning = 0L;
	long runningEntities = 0L;
	long lastEvent = 0L;
	try (BufferedWriter data = new BufferedWriter(new FileWriter(traceFile+".dat"))) {
	    while(!events.isEmpty()) {
		Event event = events.poll();
		// Activity integrates the number of running entities over time. After dividing by
		// traceTime it is the integer mean. For example, 2 entities running for 50 of 100 s give
		// 1.
		activity +=
		    runningEntities * (event.time - lastEvent);
		// Each line records the level before the change, which gives a step function.
		data.write(lastEvent+"\t"+runningEntities+"\n");
		lastEvent = event.time;
		runningEntities += event.start ? 1 : -1;
		if(runningEntities > maxRunning)
		    maxRunning = runningEntities;
	    }
	    activity +=
		runningEntities * (traceTime - lastEvent);
	    // Integer division truncates the mean activity.
	    activity /= traceTime;
	} catch (Exception e) {
	    System.err.println("could not generate data file "+traceFile+".dat"+": "+e);
	}
	String result = "trace span: "+traceTime+"s";
	result += ", entities: "+entityProfiles.size();
	result += ", runs: "+entityRuns.getTotal();
	result += ", activity: "+activity+" / "+maxRunning;
	System.out.println(result);
	result = "runs per entity: "+entityRuns;
	result += ", runs histogram: ";
	for(int run = 1; run < histogram.size(); run++)
	    result += "["+run+"]: "+histogram.elementAt(run)+" ";
	System.out.println(result);
	// Profile values are in seconds and are scaled to milliseconds for Format.toElapsed.
	result = "running time: "+Format.toElapsed(
		running.getMinimum()*MILLIS_IN_SECOND);
	result += "/"+Format.toElapsed(
		running.getAverage()*MILLIS_IN_SECOND);
	result += "/"+Format.toElapsed(
		running.getMaximum()*MILLIS_IN_SECOND);
	result += ", stopped time: "+Format.toElapsed(
		stopped.getMinimum()*MILLIS_IN_SECOND);
	result += "/"+Format.toElapsed(
		stopped.getAverage()*MILLIS_IN_SECOND);
	result += "/"+Format.toElapsed(
		stopped.getMaximum()*MILLIS_IN_SECOND);
	System.out.println(result);
    }

    /* Dummy so as to implement Logger */
    public String toString() { return "Fault injector"; }
	
    public static final void
    main(String[] args) {
	String defaultTraceFile = "/home/someuser/Pastis/tests/profils/connections.effective.log";
	String traceFile = args.length != 0 ? args[0] : defaultTraceFile;
	FaultInjector faultInjector = new FaultInjector();
	faultInjector.loadProfiles(traceFile);
	faultInjector.reportStats();
    }
}
