/*
 * Gives each logging companion a log tag: the simple name of its enclosing class, or its own name
 * when it has none.
 */
package dev.raltelio;

/**
 * Base of the companions that log: the log tag is the name of the class they belong to.
 */
public class TaggedLogger {

  public static boolean DEBUG;

  public String getTag() {
    Class<?> owner = getClass().getEnclosingClass();
    return (owner != null ? owner : getClass()).getSimpleName();
  }
}
