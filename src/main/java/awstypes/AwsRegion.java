/*
 * Each constant carries the region string that S3Endpoints resolves through the SDK. GLOBAL has no
 * SDK region of its own.
 */
package awstypes;

/** The regions the downloads pick from, with their AWS region names. */
public enum AwsRegion {
    US_EAST_1("us-east-1"),
    AP_SOUTH_1("ap-south-1"),
    AF_SOUTH_1("af-south-1"),
    SA_EAST_1("sa-east-1"),
    EU_CENTRAL_1("eu-central-1"),
    GLOBAL("global");

    private final String name;

    AwsRegion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
