/*
 * Builds the backend's sign-in strings from one web client id. AUDIENCE puts "server:client_id:"
 * in front of it, and TOKEN_SCOPE puts "audience:" in front of AUDIENCE.
 */
package app.belnevia.shared;

/**
 * Configuration of the backend's Google sign-in. WEB_CLIENT_ID is a placeholder: set it to the
 * OAuth web client id of the backend before a build that talks to it.
 */
public final class ApiConstants {

    /**
     * Both derived constants are built from this value, so changing it changes all three.
     */
    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * For GoogleAccountCredential.usingAudience.
     */
    public static final String AUDIENCE = "server:client_id:" + WEB_CLIENT_ID;

    /**
     * For GoogleAuthUtil.getToken: an ID token for the backend's web client.
     */
    public static final String TOKEN_SCOPE = "audience:" + AUDIENCE;

    private ApiConstants() {
    }
}
