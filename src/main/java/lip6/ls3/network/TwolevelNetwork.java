package lip6.ls3.network;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Two-level network.
 * <p><b>Configuration file</b>: As usual, LS3 reads initialization parameters
 * from configuration file. The file is made of lines, each defining a value
 * (e.g localLatency=...). TwolevelNetwork allows you to define latencies between LANs.
 * Those latencies are to be defined with the following syntax:
 * <p><b>[L#LL#.NetworkLatency=...]</b>
 * <p><b>[L#LL#.JitterRate=...]</b>
 * <p><b>[L#LL#.LossRate=...]</b>
 * <ul>
 *  <li>L# is first LAN for which you define latency.
 *  <li>L# is second LAN for which you define latency.
 * </ul>
 * @see lip6.ls3.network.Network
 * @see lip6.ls3.network.TwolevelLocation
 */
final class TwolevelNetwork extends Network {

    /**
     * A directed pair of LANs; equals and hashCode both depend on the two numbers.
     */
    private static class LinkId {

        int source;
        int destination;

        LinkId(int source, int destination) {

            this.source = source;
            this.destination = destination;
        }

        public boolean equals(Object object) {

            if(!(object instanceof LinkId)) return false;

            LinkId linkId = (LinkId)object;

            return source == linkId.source && destination == linkId.destination;
        }

        public int hashCode() {

            // E.g. (3, 7) hashes to 307. The values stay distinct while destination is below 100;
            // beyond that pairs only collide.
            return source*100 + destination;
        }
    }

    private static class LinkDescriptor {

        long networkLatency;
        float jitterRate;
        float lossRate;

        LinkDescriptor(long networkLatency, float jitterRate, float lossRate) {

            this.networkLatency = networkLatency;
            this.jitterRate = jitterRate;
            this.lossRate = lossRate;
        }
    }

    /* The links definitions. */
    private Hashtable<LinkId, LinkDescriptor> links;
    /**
     * Used for LAN pairs with no definition in either direction. It holds the global latency,
     * jitter and loss.
     */
    private LinkDescriptor common;

    /**
     * Count and latency sum of same-LAN transits; their ratio is the average local latency.
     */
    private long local;
    private long localAverage;
    
    TwolevelNetwork() {

        loadLinks();
    }

    public String toString() {

        return "Two-level network";
    }

    public Location newLocation() {

        /* LANs are numbered from one. */
        int LANCount = configuration.LANCount;
        int hostCount = configuration.hostCount;
        // LANs and hosts are numbered from 1 to their counts.
        int LAN = random.nextInt(LANCount) + 1;
        int host = random.nextInt(hostCount) + 1;

        return new TwolevelLocation(LAN, host);
    }

    public final long getTransitLatency(Location source, Location destination) {

        /* Retrieves the LANs. */
        int sourceLAN = ((TwolevelLocation)source).getLAN();
        int destinationLAN = ((TwolevelLocation)destination).getLAN();

        // Within one LAN the local latency always applies, whatever links are defined.
        if(sourceLAN == destinationLAN) {
            local++;
            localAverage += configuration.kernelLocalLatency;

            return configuration.kernelLocalLatency;

        } else {

            return getLink(sourceLAN, destinationLAN).networkLatency;
        }
    }

    /*
     * Loads links from configuration.
     */
    private void loadLinks() {

    links = new Hashtable<LinkId, LinkDescriptor>();

    Enumeration enumeration = configuration.keys();

    while(enumeration.hasMoreElements()) {

        String key = (String)enumeration.nextElement();

        try {

        // Splits on 'L' or '.' into at most 4 pieces, e.g. "L2L5.NetworkLatency" gives "", "2",
        // "5", "NetworkLatency". Keys with fewer pieces, such as "localLatency", are skipped.
        String id[] = key.split("[L.]", 4);

        if(id.length <= 3) continue;

        // Non-numeric pieces throw, and the stack trace is printed before the key is skipped.
        int source = Integer.parseInt(id[1]);
        int destination = Integer.parseInt(id[2]);

        String radical = "L" + source + "L" + destination + ".";

        LinkId linkId = new LinkId(source, destination);

        // The three properties of one pair share a radical, so the first key of the pair loads all
        // of them.
        if(links.get(linkId) == null) {
            String networkLatencyProperty = radical + "NetworkLatency";
            // Each property falls back to its global value. The latency is in ms, like the global
            // networkLatency, and is converted to kernel units the same way.
            long networkLatency = (long) (configuration.getProperty(networkLatencyProperty,
                                                configuration.networkLatency) * 1e6f);

            String jitterRateProperty = radical + "JitterRate";
            float jitterRate = configuration.getProperty(jitterRateProperty,
                                             configuration.jitterRate);

            String lossRateProperty = radical + "LossRate";
            float lossRate = configuration.getProperty(lossRateProperty,
                                           configuration.lossRate);

            LinkDescriptor link = new LinkDescriptor(networkLatency, jitterRate, lossRate);

            links.put(linkId, link);
        }

        } catch(Exception e) {
        e.printStackTrace();
        }
    }

    common = new LinkDescriptor(configuration.kernelNetworkLatency,
                    configuration.jitterRate,
                    configuration.lossRate);
    }

    /**
     * The forward link is looked up first, so one definition covers both directions. If both
     * directions are defined, the forward one wins.
     */
    private LinkDescriptor getLink(int source, int destination) {

    /* Is the link defined? */
    LinkId linkId = new LinkId(source, destination);

    LinkDescriptor link = links.get(linkId);

    if(link != null) return link;

    /* Is the reverse link defined? */
    linkId = new LinkId(destination, source);

    link = links.get(linkId);

    if(link != null) return link;

    /* Falls back on the common link. */
    return common;
    }
}
