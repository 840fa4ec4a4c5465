/*
 * Plain holder for one ICE server's URL and credentials.
 */
package app.videocall;

public final class IceServerConfig {
    public String iceUrl;
    public String password;
    public String username;
}
