/*
 * Reads an object's int mDisplayId field by reflection, caching the Field found on the first
 * object's class, and returns Display.DEFAULT_DISPLAY when DisplayMonitor.IS_Q_OR_LATER is false
 * or the field holds -1.
 */
package com.landetro.xedge.xposed;

import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;

import lombok.SneakyThrows;

/** 通过反射读取对象的 mDisplayId 字段 */
class DisplayIdReader {
    private static Field displayIdField;

    @SneakyThrows
    static int getDisplayId(Object obj) {
        if (!DisplayMonitor.IS_Q_OR_LATER) return Display.DEFAULT_DISPLAY;
        if (displayIdField == null)
            displayIdField = XposedHelpers.findField(obj.getClass(), "mDisplayId");
        int id = displayIdField.getInt(obj);
        return id == -1 ? Display.DEFAULT_DISPLAY : id;
    }
}
