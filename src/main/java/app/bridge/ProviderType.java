/*
 * Declares three provider constants with no fields or methods attached.
 */
package app.bridge;

public enum ProviderType {
    CF,
    IP,
    FAN;
}
