package lip6.ls3.network;

import lip6.ls3.kernel.LS3Random;

/**
 * LAN coordinates.
 * @see lip6.ls3.network.Location
 * @see lip6.ls3.network.TwolevelNetwork
 */
final class TwolevelLocation extends Location {

    private static final LS3Random random = new LS3Random();

    private static final NetworkConfiguration configuration =
        NetworkConfiguration.getInstance();

    private int LAN; // Network
    private int host;

    /**
     * Creates randomly initialized location.
     */
    TwolevelLocation() {

        // This constructor draws LAN and host from 0, while TwolevelNetwork.newLocation numbers
        // them from one.
        LAN = random.nextInt(configuration.LANCount);
        host = random.nextInt(configuration.hostCount);
    }

    /**
     * Creates a location.
     */
    TwolevelLocation(int LAN, int host) {

        this.LAN = LAN;

        this.host = host;
    }

    /**
     * Retrieves LAN .
     * @return LAN
     */
    public int getLAN() {

        return LAN;
    }

    /**
     * Retrieves host number.
     * @return Host number.
     */
    public int getHost() {

        return host;
    }

    public String toString() {

        return "[LAN#" + LAN + ", host#" + host + "]";
    }

    public final float distance(Location location) {

        if(!(location instanceof TwolevelLocation))
            throw new RuntimeException("Location mismatch");

        // Returns 0 when both locations share a LAN and 1 otherwise. TwolevelNetwork compares LANs
        // directly instead of using this value.
        return (LAN == ((TwolevelLocation)location).LAN) ? 0 : 1;
    }
}
