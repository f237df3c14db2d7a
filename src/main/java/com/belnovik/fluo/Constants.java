/*
 * Loads server-wide settings from system properties once, when the class initializes, and builds
 * the manager endpoint URLs on the manager base. The trusted client token and the manager URL are
 * required; every other setting falls back to a default or, for the secondary media provider, to
 * null.
 */
package com.belnovik.fluo;

public class Constants {

    public static final String MANAGER_URL_PROPERTY = "com.belnovik.manager.url";
    public static final String RADIO_INSTANCES_PROPERTY = "com.belnovik.radio.instances";
    public static final String TRUSTED_CLIENT_TOKEN_PROPERTY = "com.belnovik.trusted.token";
    public static final String APP_ROOT_PROPERTY = "com.belnovik.media.app.root";

    public static final String MEDIA_PROVIDER_PROPERTY = "com.belnovik.media.provider";
    public static final String MEDIA_PROVIDER_SECONDARY_PROPERTY =
            "com.belnovik.media.provider.secondary";
    public static final String MEDIA_SPACE_LIMIT_PROPERTY = "com.belnovik.media.space.limit";

    public static final String SERVER_VERSION_PROPERTY = "com.belnovik.radio.version";
    public static final String MAX_PEERS_PROPERTY = "com.belnovik.conference.max.peers";
    /**
     * Defaults are kept as strings because they are passed straight to System.getProperty and
     * parsed afterwards.
     */
    public static final String DEFAULT_MAX_PEERS = "-1";
    public static final String RACKSPACE_MEDIA_PROVIDER = "rackspace";
    public static final String DEFAULT_RADIO_INSTANCES = "5";
    public static final String DEFAULT_MEDIA_SPACE_LIMIT = "4";

    public static final String SERVER_VERSION;
    public static final String LOCAL_STREAMING_ADDRESS = "localString";

    public static final String MANAGER_URL;
    public static final String SERVER_REGISTRATION_URL;
    public static final String SERVICE_REGISTRATION_URL;
    public static final String RADIO_SETTINGS_URL;
    public static final String MEDIA_CONTAINER_URL;
    public static final String AZURE_MEDIA_CONTAINER_URL;
    public static final String OVH_MEDIA_CONTAINER_URL;

    public static final int RADIO_INSTANCES;
    public static final String MEDIA_PROVIDER;
    public static final String MEDIA_PROVIDER_SECONDARY;
    public static final int MEDIA_SPACE_LIMIT;
    public static final int MAX_PEERS;

    public static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    public static final String TRUSTED_CLIENT_TOKEN;

    private Constants() {
    }

    static {
        final String missingPropFmt =
                "Examplecast Constants loading failed. Make sure the '%s' system property is set.";
        String prop;

        // Read the required properties, then derive all manager urls
        if ((prop = System.getProperty(TRUSTED_CLIENT_TOKEN_PROPERTY)) == null) {
            // A RuntimeException thrown from the static initializer surfaces as
            // ExceptionInInitializerError, and the class can't be used after that; the token is
            // checked first, so when both required properties are missing only the token is named.
            throw new RuntimeException(String.format(missingPropFmt, TRUSTED_CLIENT_TOKEN_PROPERTY));
        }
        TRUSTED_CLIENT_TOKEN = prop;

        if ((prop = System.getProperty(MANAGER_URL_PROPERTY)) == null) {
            throw new RuntimeException(String.format(missingPropFmt, MANAGER_URL_PROPERTY));
        }
        // The suffix is appended to the property exactly as given, so a base of X becomes
        // X/endpoint, and a base ending in a slash yields a double slash.
        MANAGER_URL = prop + "/endpoint";

        SERVER_VERSION = System.getProperty(SERVER_VERSION_PROPERTY, "fluo");
        // Integer.parseInt throws NumberFormatException for a non-numeric value, which fails class
        // initialization just as a missing required property does.
        RADIO_INSTANCES = Integer
                .parseInt(System.getProperty(RADIO_INSTANCES_PROPERTY, DEFAULT_RADIO_INSTANCES));
        MEDIA_PROVIDER = System.getProperty(MEDIA_PROVIDER_PROPERTY,
                RACKSPACE_MEDIA_PROVIDER);
        // No default: this is null when the property is unset.
        MEDIA_PROVIDER_SECONDARY = System.getProperty(MEDIA_PROVIDER_SECONDARY_PROPERTY);
        MEDIA_SPACE_LIMIT =
                Integer.parseInt(System.getProperty(MEDIA_SPACE_LIMIT_PROPERTY,
                        DEFAULT_MEDIA_SPACE_LIMIT));
        MAX_PEERS =
                Integer.parseInt(System.getProperty(MAX_PEERS_PROPERTY, DEFAULT_MAX_PEERS));

        // Each URL adds a fixed path to MANAGER_URL, e.g. X/endpoint/services/register; the
        // registration and radio settings URLs end in an empty query value, so callers append the
        // server name or service ref id.
        SERVER_REGISTRATION_URL = MANAGER_URL + "/servers/register?server_name=";
        SERVICE_REGISTRATION_URL = MANAGER_URL + "/services/register";
        RADIO_SETTINGS_URL = MANAGER_URL + "/settings/radio?service_ref_id=";
        MEDIA_CONTAINER_URL = MANAGER_URL + "/third-party/rackspace/cloud-files/media-container-v2";
        AZURE_MEDIA_CONTAINER_URL =
                MANAGER_URL + "/third-party/azure/cloud-files/media-container-v2";
        OVH_MEDIA_CONTAINER_URL = MANAGER_URL + "/third-party/ovh/cloud-files/media-container";
    }
}
