package app.util;

/**
 * Marks the actions that hold data of their own (scripts, lists, nested actions, edited labels).
 * They are the pro edition's actions: the free build's action picker shows them locked.
 */
public interface Storable {
}
