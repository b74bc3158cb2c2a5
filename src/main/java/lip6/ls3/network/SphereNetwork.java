package lip6.ls3.network;

/**
 * Internet-like network, nodes are located on a sphere.
 * <p>The more two nodes are from each other, the longer message transmission latency is.
 * @see lip6.ls3.network.Location
 * @see lip6.ls3.network.SphereLocation
 */
final class SphereNetwork extends Network {
    
    public String toString() {
        
        return "Sphere network";
    }
    
    public Location newLocation() {
        
        return new SphereLocation();
    }
    
    public final long getTransitLatency(Location source, Location destination) {
        
        // Latency grows linearly with angle, and antipodal nodes get the full latency. E.g. with
        // 100 ms configured, an angle of π/2 gives 50 ms.
        return (long)(configuration.kernelNetworkLatency *
            source.distance(destination) / Math.PI);
    }
}
