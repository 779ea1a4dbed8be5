/*
 * Base for module tests: before every subclass test it empties the data folder and then builds a
 * new SystemServer. JUnit runs this superclass @Before ahead of any @Before in a subclass.
 */
package com.landetro.xedge.xposed;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.util.AppConstants;
import app.util.FileUtils;

/** A module test: the app's data folder empty, as after installing, and the module started through SystemServer. */
@RunWith(RobolectricTestRunner.class)
abstract class ModuleTestBase {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new instance per test, built after the data was cleared.
     */
    SystemServer server;

    @Before
    public void start() throws Throwable {
        FileUtils.deleteAll(new File(AppConstants.DATA_ROOT).listFiles());
        server = new SystemServer(app);
    }
}
