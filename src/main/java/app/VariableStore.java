/*
 * Keeps variable names in a FileStore and exposes them through two classes tied together by the
 * VARIABLES_CHANGED broadcast action. VariableNameStore is a singleton holding the ordered,
 * editable list. Its add and remove rewrite the file and broadcast a record made of an op code (0
 * for add, 1 for remove) followed by the name. Each VariableStore loads the names into a map with
 * fresh VariableValue(0) entries. When it receives those records, it applies the same change to a
 * copy of its map.
 */
package app;

import android.content.Context;
import android.content.Intent;
import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.FileStore;
import app.util.VariableValue;

import java.util.ArrayList;
import java.util.HashMap;

public class VariableStore extends BroadcastHub {
    private static final String variablesKey = AppConstants.PREFS_PREFIX + "variables";
    private static final String changedAction = AppConstants.BROADCAST_PREFIX + "VARIABLES_CHANGED";
    /**
     * The map is replaced wholesale on every change and never mutated in place, so a reader
     * holding the old map sees a consistent snapshot.
     */
    private HashMap<String, VariableValue> variables;

    public VariableStore() {
        super(changedAction);
        loadVariables();
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        final ActionBundle ab = new ActionBundle(intent);
        if (ab.load()) {
            String name;
            HashMap<String, VariableValue> vars;

            // Op code 0 adds a name and 1 removes one. Other codes, and null names, leave the map
            // unchanged.
            switch (ab.readInt()) {
                case 0:
                    name = ab.readString();
                    if (name != null) {
                        vars = new HashMap<>(variables);
                        // Adding a name that already exists replaces its value with a new zero
                        // value.
                        vars.put(name, new VariableValue(0));
                        variables = vars;
                    }
                    break;

                case 1:
                    name = ab.readString();
                    if (name != null) {
                        vars = new HashMap<>(variables);
                        vars.remove(name);
                        variables = vars;
                    }
                    break;
            }
        }
        // Released even when load fails.
        ab.release();
    }

    public VariableValue getVariable(String name) {
        return variables.get(name);
    }

    public void loadVariables() {
        final HashMap<String, VariableValue> vars = new HashMap<>();
        final FileStore prefs = new FileStore(variablesKey);

        // The do-while reads at least one record once load succeeds. Every name gets a fresh value
        // of 0, and any earlier values are discarded.
        if (prefs.load())
            do {
                vars.put(prefs.readString(), new VariableValue(0));
            } while (prefs.hasMore());

        prefs.clear();

        variables = vars;
    }

    public static class VariableNameStore extends BroadcastHub {
        private static VariableNameStore instance;
        /**
         * Uses the same file key as VariableStore, so both classes read the same names.
         */
        private final FileStore prefs = new FileStore(VariableStore.variablesKey);
        private final ArrayList<String> names = new ArrayList<>();

        private VariableNameStore() {
            super(VariableStore.changedAction);

            if (prefs.load())
                do {
                    names.add(prefs.readString());
                } while (prefs.hasMore());

            prefs.clear();
        }

        public static VariableNameStore getInstance() {
            synchronized (VariableNameStore.class) {
                if (instance == null)
                    instance = new VariableNameStore();
                return instance;
            }
        }

        /**
         * The next getInstance builds a new instance that rereads the file.
         */
        public static void reset() {
            synchronized (VariableNameStore.class) {
                instance = null;
            }
        }

        private void save() {
            final FileStore prefs = this.prefs;

            // Rewrites the whole list in order, one record per name.
            prefs.allocate();

            for (int i = 0, c = names.size(); i < c; ++i)
                prefs.writeString(names.get(i)).endRecord();

            prefs.flush();
        }

        /**
         * This class sends the changes, so incoming broadcasts are ignored.
         */
        @Override
        protected void handleBroadcast(Intent intent) {}

        public boolean add(Context context, String name) {
            // A duplicate returns false without saving or broadcasting anything.
            if (names.contains(name))
                return false;

            names.add(name);
            save();

            final Intent intent = new Intent();
            new ActionBundle(intent)
                    .start()
                    .writeInt(0)
                    .writeString(name)
                    .save();
            broadcast(context, intent);

            return true;
        }

        public String get(int i) {
            return names.get(i);
        }

        public void remove(Context context, String name) {
            // A name that isn't in the list still causes a save and a remove broadcast.
            // ArrayList.remove deletes only the first occurrence.
            names.remove(name);
            save();

            final Intent intent = new Intent();
            new ActionBundle(intent)
                    .start()
                    .writeInt(1)
                    .writeString(name)
                    .save();
            broadcast(context, intent);
        }

        public int size() {
            return names.size();
        }
    }
}
