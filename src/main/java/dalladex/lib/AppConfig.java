/*
 * Package-wide mutable statics: an on/off flag, an upload base URL ending in
 * RideMonitor.bucketName, JPEG quality and two byte limits.
 */
package dalladex.lib;

final class AppConfig {
    static boolean enabled = false;
    static String uploadBaseUrl = "https://s3-eu-west-1.amazonaws.com/" + RideMonitor.bucketName + "/";
    static int jpegQuality = 90;
    static int maxUploadBytes = 500_000;
    static int minFreeBytes = 200_000;
}
