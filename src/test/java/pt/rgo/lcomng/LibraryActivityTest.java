package pt.rgo.lcomng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final Fixtures server = new Fixtures();

    @Before
    public void serve() throws Exception {
        context.getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putString("url", server.url("/android-catalog.json")).commit();
    }

    private void catalog(JSONObject... games) throws Exception {
        server.files.put("/android-catalog.json", new JSONObject().put("games", new JSONArray(games)).toString().getBytes());
    }

    /** Starts the activity that the manifest names as the launcher. */
    private Activity launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add((TextView) view);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    private static TextView waitFor(Activity activity, String text) throws InterruptedException {
        Fixtures.idleUntil(() -> find(activity, text) != null);
        return find(activity, text);
    }

    @Test
    public void showsTheCatalogInstallsAGameAndPlaysIt() throws Exception {
        catalog(server.game("alpha", "1"), new JSONObject().put("id", "beta").put("name", "Beta").put("description", "No bundle yet"));
        Activity activity = launch();
        waitFor(activity, "Game alpha");
        waitFor(activity, "No bundle for this device");
        assertNotNull(find(activity, "No bundle yet"));
        waitFor(activity, "Not installed");
        find(activity, "Install").performClick();
        waitFor(activity, "Play").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("alpha", started.getStringExtra("game"));
    }

    @Test
    public void showsTheErrorWhenTheCatalogCannotBeFetched() throws Exception {
        Activity activity = launch();
        waitFor(activity, "Catalog HTTP 404");
    }

    @Test
    public void deletingAGameLowersTheTotal() throws Exception {
        JSONObject alpha = server.game("alpha", "1");
        catalog(alpha);
        GameInstaller.install(context, CatalogGame.from(alpha, server.url("/")), null);
        Activity activity = launch();
        waitFor(activity, "Delete").performClick();
        assertNotNull(find(activity, "Installed games use 0 B"));
        assertNotNull(find(activity, "Not installed"));
        assertNull(find(activity, "Delete"));
    }
}
