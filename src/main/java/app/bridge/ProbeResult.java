/*
 * Lists six probe states; no data or methods are attached to the constants.
 */
package app.bridge;

public enum ProbeResult {
    UNCERTAIN,
    CHECKING,
    SUCCESS,
    SUCCESS_RELAY,
    SUCCESS_REDIRECT,
    FAIL;
}
