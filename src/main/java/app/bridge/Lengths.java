/*
 * Declares a final class with no members, state or behaviour.
 */
package app.bridge;

public final class Lengths {
}
