package lip6.ls3.network;

import lip6.ls3.kernel.LS3Random;
import lip6.util.Format;

/**
 * Sphere coordinates.
 * <p><b>Note</b>: theta and phi are angles.
 * <p>They relate with cartesian coordinates of a point in a space as following:
 * <blockquote>
 *  x = Math.cos(phi) * Math.cos(theta);<br>
 *  y = Math.sin(phi) * Math.cos(theta);<br>
 *  z = Math.sin(theta);
 * </blockquote>
 * @see lip6.ls3.network.Location
 * @see lip6.ls3.network.SphereNetwork
 * @see lip6.ls3.network.Network
 */
public final class SphereLocation extends Location {
    
    private static final LS3Random random = new LS3Random();
    
    private float theta;
    private float phi;
    
    /**
     * Randomly initializes location.
     */
    SphereLocation() {
        
        // Taking asin of a uniform value in [-1, 1] makes sin(theta) uniform. This spreads points
        // evenly over the sphere's surface instead of clustering them at the poles. Phi is uniform
        // in [0, 2π).
        theta = (float)Math.asin(2.0 *  random.nextFloat()  - 1.0); // -PI/2<=...<=PI/2
        phi = (float)(2 * Math.PI *  random.nextFloat());
    }
    
    /**
     * Creates a location.
     * @param theta Most northern point of an angle.
     * @param phi Most eastern point of an angle.
     */
    SphereLocation(float theta, float phi) {
        
        this.theta = theta;
        this.phi = phi;
    }
    
    /**
     * Retrieves theta (latitude North of initial point).
     * @return theta
     */
    public float getTheta() {
        
        return theta;
    }
    
    /**
     * Retrieves phi (longitude East/West of initial point).
     * @return phi
     */
    public float getPhi() {
        
        return phi;
    }
    
    public String toString() {
        
        return "[theta=" + Format.trim(theta, 2) + ", phi=" + Format.trim(phi, 2) + "]";
    }
    
    public final float distance(Location location) {

        // Locations of different kinds cannot be compared.
        if(!(location instanceof SphereLocation))
            throw new RuntimeException("Location mismatch");

        /* Cast */
        SphereLocation slocation = (SphereLocation)location;
        
        // The spherical law of cosines gives the central angle between the two points, in [0, π]
        // radians.
        return (float) Math.acos(Math.cos(phi - slocation.phi) *
            Math.cos(theta) * Math.cos(slocation.theta) + Math.sin(theta) * Math.sin(slocation.theta));
    }
}
