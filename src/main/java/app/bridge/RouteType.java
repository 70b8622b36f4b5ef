/*
 * Two route constants; the enum carries no extra data or behaviour.
 */
package app.bridge;

public enum RouteType {
    DIRECT,
    INDIRECT;
}
