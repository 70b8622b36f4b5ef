/*
 * Eight source constants, declared with no fields, constructors or methods.
 */
package app.bridge;

public enum ShareSource {
    LOCAL,
    IPv4,
    IPv6,
    NewXlogo,
    NewXlogoPageID,
    MEDIA_BROWSER,
    HIST_CF,
    FAN_YM;
}
