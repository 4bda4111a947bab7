package game;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The C++ game's side under Robolectric: the shadows in this package keep (and print) each call
 * the Java layer makes to the game's native methods; start() launches the app as a device does.
 */
public final class Game {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            String text = Arrays.deepToString(args);
            return name + "(" + text.substring(1, text.length() - 1) + ")";
        }
    }

    public static final List<Call> calls = new ArrayList<Call>();

    static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("game <- " + call);
    }

    /** The last call of that native method, or null. */
    public static synchronized Call last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).name.equals(name)) return calls.get(i);
        }
        return null;
    }

    public static synchronized List<Call> all(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.name.equals(name)) found.add(call);
        }
        return found;
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** Launches AppActivity with the intent a device would give it (signed, as every package is). */
    public static AppActivity start(Intent intent) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01})};
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        launch.setClassName(context, AppActivity.class.getName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    public static AppActivity start() {
        return start(null);
    }

    /** Runs what is queued for the main looper (the stand-in's GL thread). */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
