/*
 * Replays the calls the game's JavaScript makes into Java. After the host activity starts, each
 * line of the file named by the calls property that matches jsb.reflection.callStaticMethod(...)
 * is split into class, method, signature and arguments. The arguments are converted by the
 * signature's parameter types and the static method is invoked by reflection. Its name and result
 * are printed before the main looper runs posted work, and lines that don't match are skipped.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the game's JavaScript: starts the host activity and runs the calls in the file that
 * -Dcalls names, one a line, as the game writes them:
 * jsb.reflection.callStaticMethod("eu/fenririo/utils/utils", "getItem", "(Ljava/lang/String;)Ljava/lang/String;", "name");
 * It prints each method's name and what it returned; the scripts that reach JavaScript print
 * themselves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    private static final Pattern CALL = Pattern.compile("jsb\\.reflection\\.callStaticMethod\\((.*)\\);?");
    /**
     * Either a double-quoted string with backslash escapes (group 1) or a bare token up to a comma
     * or whitespace (group 2); "a\"b", 2.5 gives a"b and 2.5.
     */
    private static final Pattern ARG = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+)");
    private static final Pattern TYPE = Pattern.compile("L[^;]+;|[FIZ]");

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            Matcher call = CALL.matcher(line.trim());
            if (!call.matches()) {
                continue;
            }
            List<String> args = new ArrayList<>();
            Matcher arg = ARG.matcher(call.group(1));
            while (arg.find()) {
                args.add(arg.group(1) != null ? StringEscapeUtils.unescapeEcmaScript(arg.group(1)) : arg.group(2));
            }
            String signature = args.get(2);
            List<Class<?>> types = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Reads only the part between '(' and ')'; the arguments from index 3 on pair with its
            // types in order, so (Ljava/lang/String;F)V takes a String and a float.
            Matcher type = TYPE.matcher(signature.substring(1, signature.indexOf(')')));
            for (int i = 3; type.find(); i++) {
                String value = args.get(i);
                switch (type.group()) {
                    case "F": types.add(float.class); values.add(Float.parseFloat(value)); break;
                    case "I": types.add(int.class); values.add(Integer.parseInt(value)); break;
                    case "Z": types.add(boolean.class); values.add(Boolean.parseBoolean(value)); break;
                    default: types.add(String.class); values.add(value);
                }
            }
            // getMethod needs the exact primitive classes, so float is matched, not Float; the
            // slashes of the class name become dots.
            Method method = Class.forName(args.get(0).replace('/', '.')).getMethod(args.get(1), types.toArray(new Class<?>[0]));
            Object result = method.invoke(null, values.toArray());
            // Void methods print only their name.
            System.out.println(args.get(1) + (method.getReturnType() == void.class ? "" : " -> " + result));
            // Running the looper here lets scripts posted by this call print before the next call.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
