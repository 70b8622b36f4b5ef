/*
 * Declares an empty final class with no members of its own.
 */
package app.bitmap.resource;

public final class EmptyPlaceholder {}
