/*
 * Starts one app's real Activity under Robolectric, prints the texts on its first screen and saves
 * a PNG of it under target/. Run one app with -Dtest=Start#elder (or #staff, #manager). With
 * -Dserver=https://localhost:PORT and -Dtoken=CODE it first saves the same pairing settings that
 * the app's own dialog saves.
 */
package cn.meldano.demo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class Start {
    @Test @Config(manifest = AppRunner.ELDER) public void elder() throws Exception { show(ElderActivity.class); }
    @Test @Config(manifest = AppRunner.STAFF) public void staff() throws Exception { show(StaffActivity.class); }
    @Test @Config(manifest = AppRunner.MANAGER) public void manager() throws Exception { show(ManagerActivity.class); }

    private static void show(Class<? extends Activity> type) throws Exception {
        String server = System.getProperty("server", ""), token = System.getProperty("token", "");
        if (!server.isEmpty()) RuntimeEnvironment.getApplication().getSharedPreferences("meldano_server_v1", Context.MODE_PRIVATE)
                .edit().putString("base", server).putString("token", token).commit();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // A paired app syncs on resume; give the server a moment, then let the callback redraw.
        for (int i = 0; i < 20 && !server.isEmpty(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getPackageName() + " ==");
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = "target/" + activity.getPackageName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen saved to " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
