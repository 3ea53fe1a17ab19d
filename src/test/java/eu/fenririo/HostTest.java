package eu.fenririo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import eu.fenririo.utils.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game's host activity as Android would, and collects the scripts that reach the
 * JavaScript bridge, which prints each on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private int seen = 0;

    @Before
    public void startHost() throws Exception {
        // Static fields outlive a test.
        setStatic(utils.class, "_prefs", null);
        utils.js_ready = false;
        stdout = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts that reached JavaScript since the last call, once the main looper ran. */
    protected List<String> scripts() {
        idle();
        String all = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        List<String> fresh = new ArrayList<>(Arrays.asList(all.substring(seen).split("\n")));
        fresh.remove("");
        seen = all.length();
        return fresh;
    }
}
