package lip6.ls3.network;

/**
 * A network that provides fast inter-node communication.
 *
 * <p>
 * Messages between any two locations of this network take the configured
 * kernel network latency.
 */
final class LocalNetwork extends Network {

    /**
     * returns the description of the local network.
     *
     * @return "Local network"
     */
    public String toString() {
        return "Local network";
    }

    /**
     * creates a new node location.
     *
     * @return a new <code>LocalLocation</code>
     */
    public Location newLocation() {
        // Each call returns a new object, so the identity test in getTransitTime tells nodes
        // apart.
        return new LocalLocation();
    }

    /**
     * returns the local network latency between two locations.
     *
     * @param sendLocation the sending location
     * @param receiveLocation the receiving location
     * @return the kernel network latency
     */
    public final long getTransitLatency(Location sendLocation,
            Location receiveLocation) {
        // The same latency applies to every pair of locations, and both arguments are ignored.
        return configuration.kernelNetworkLatency;
    }

}
