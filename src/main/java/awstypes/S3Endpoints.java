/*
 * GLOBAL is not an SDK region name, so it is mapped to US East 1. Every other constant is looked
 * up by its name.
 */
package awstypes;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

/** The SDK region an S3 client uses for an AwsRegion. */
public class S3Endpoints {
    public static Region forRegion(AwsRegion region) {
        if (region == AwsRegion.GLOBAL) {
            return Region.getRegion(Regions.US_EAST_1);
        }
        return Region.getRegion(Regions.fromName(region.getName()));
    }
}
