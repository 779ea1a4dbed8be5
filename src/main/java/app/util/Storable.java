package app.util;

/** Marks the actions that hold data of their own: scripts, lists, nested actions, edited labels. */
public interface Storable {
}
