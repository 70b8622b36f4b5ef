package app.placeholder;

/**
 * Final with no members, so it carries no state or behaviour.
 */
public final class EmptyHolder {
}
