/*
 * Holds one mutable int compared and hashed by its value, so changing value while the object is a
 * hash key or set member breaks lookups.
 */
package app.util;

public final class VariableValue {
    public int value;

    public VariableValue(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || VariableValue.class != o.getClass()) return false;
        return value == ((VariableValue) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
