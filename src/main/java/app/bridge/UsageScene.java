/*
 * Three usage constants, declared with no fields, constructors or methods.
 */
package app.bridge;

public enum UsageScene {
    FOR_MEDIA,
    FOR_BROWSER,
    FOR_QRCODE;
}
