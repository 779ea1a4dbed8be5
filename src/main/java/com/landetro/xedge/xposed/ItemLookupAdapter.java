package com.landetro.xedge.xposed;

import app.util.Expression;
import app.util.VariableValue;

/**
 * 变量解析适配器，从 EventDispatcher 的变量表中查找变量
 */
class ItemLookupAdapter implements Expression.VariableResolver {
    final EventDispatcher dispatcher;

    ItemLookupAdapter(EventDispatcher eventDispatcher) {
        dispatcher = eventDispatcher;
    }

    @Override
    public int getVariableValue(String name) {
        // Assumes getVariable returns a variable for every name, since the value field is read
        // directly.
        return dispatcher.variables.getVariable(name).value;
    }

    @Override
    public VariableValue getVariable(String name) {
        return dispatcher.variables.getVariable(name);
    }
}
