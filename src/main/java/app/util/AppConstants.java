package app.util;

/**
 * Settings, Intent extra keys, ride statuses and the messages shown to the user.
 */
public class AppConstants {

    /**
     * Root of the app API; paths such as "user_login" are appended directly, so it ends in "/".
     */
    public static String apiBaseUrl = System.getProperty("tiss.api.base", "http://127.0.0.1:8080/api/");
    /**
     * Base URL of the Google web services (Directions), given to GeoApiContext.Builder.
     */
    public static String mapsBaseUrl = System.getProperty("tiss.maps.base", "http://127.0.0.1:8080");
    /**
     * Places SDK key (placeholder).
     */
    public static String mapsApiKeyPrimary = "AIzaPlaceholderPrimaryKey";
    /**
     * Directions key (placeholder).
     */
    public static String mapsApiKeySecondary = "AIzaPlaceholderSecondaryKey";

    // Intent extras. dfcmLabel marks a launch from an FCM notification; its value is its own key.
    public static final String dfcmLabel = "dfcm";
    public static final String extraRideId = "rideId";
    public static final String phoneLabel = "phone";

    public static final String actionBarColor = "#e35349";
    public static final String pickupLabel = "Pickup location";
    public static final String destinationLabel = "Set destination";

    // Values of ride_status (compared trimmed, ignoring case).
    public static final String statusPending = "pending";
    public static final String statusAccepted = "accepted";
    public static final String statusStarted = "started";
    public static final String statusEnded = "ended";
    public static final String statusCancelled = "cancelled";

    public static final String msgNoInternet = "No internet connection. Please check your connection and retry.";
    public static final String msgGenericError = "Something went wrong. Please retry.";
    public static final String msgEnterAllFields = "Please fill in all the fields.";
    public static final String msgSameLocation = "Pickup and destination cannot be the same place.";
    public static final String msgSessionEnded = "Your session has ended. Please log in again.";
    public static final String msgSuccess = "Success.";
    public static final String msgRiderPaired = "You have been paired with the driver.";
    public static final String msgRiderUnavailable = "The driver is not available.";
    public static final String errorCallStart = "The call could not be started.";
}
