package com.welranix.outsidepiano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The app as Unity hosts it: Android (Robolectric here) starts MainActivity, then Unity's part is
 * played from the calls given in the system property "calls", e.g.
 * {@code NoteOn 60 100 0;GetVersion}. Each call is a public method of MainActivity and its
 * arguments; the main looper runs after each. Every return value and every message sent to Unity
 * is printed.
 *
 * <p>Not a test: run it with {@code mvn -q test -Dtest=UnityExample -Dcalls="..."}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private int mPrinted = 0;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName());
        printUnityMessages();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Object result;
            try {
                result = invoke(activity, parts);
            } catch (InvocationTargetException e) {
                result = "threw " + e.getCause();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(call.trim() + " -> " + result);
            printUnityMessages();
        }
    }

    private static Object invoke(Object target, String[] parts) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(parts[0]) && types.length == parts.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = argument(types[i], parts[i + 1]);
                }
                Object result = method.invoke(target, args);
                return method.getReturnType() == void.class ? "(void)" : result;
            }
        }
        throw new IllegalArgumentException("no call " + parts[0] + " with " + (parts.length - 1)
                + " arguments");
    }

    private static Object argument(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return "null".equals(text) ? null : text;
    }

    private void printUnityMessages() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; mPrinted < items.size(); mPrinted++) {
            System.out.println("  Unity <- " + items.get(mPrinted).msg);
        }
    }
}
