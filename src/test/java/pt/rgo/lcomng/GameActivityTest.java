package pt.rgo.lcomng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final Fixtures server = new Fixtures();

    @Before
    public void install() throws Exception {
        GameInstaller.install(context, CatalogGame.from(server.game("alpha", "1"), server.url("/")), null);
    }

    private GameActivity start(String game) {
        return Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class).putExtra("game", game)).setup().get();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("SDL").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void playsAnInstalledGameThroughSdl() throws Exception {
        GameActivity activity = start("alpha");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        String library = GameInstaller.libraryFile(context, "alpha").getAbsolutePath();
        String assets = GameInstaller.assetsDir(context, "alpha").getAbsolutePath();
        Fixtures.idleUntil(() -> logged("main " + library + " [" + assets + "]"));
        assertTrue(logged("libraries [c++_shared, SDL3, lcom_runtime]"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aGameNotInstalledOrIncompleteKillsTheProcessBeforeSdl() {
        Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class).putExtra("game", "missing")).create();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        assertTrue(GameInstaller.libraryFile(context, "alpha").delete());
        Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class).putExtra("game", "alpha")).create();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
    }

    @Test
    public void theReportedLayoutPlacesTheReturnButtonWhichEndsTheGame() throws Exception {
        GameActivity activity = start("alpha");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View button = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("Return to game library", button.getContentDescription());
        // One int too many: were it taken, the button would show.
        activity.onGameLayout(new int[] {100, 100, 10, 0, 0, 100, 100, 0, 0, 0});
        assertEquals(View.INVISIBLE, button.getVisibility());
        // A 100 by 100 game drawn over the whole surface, with a control in its top-left corner.
        activity.onGameLayout(new int[] {100, 100, 10, 0, 0, 100, 100, 0, 0, 50, 50, 0xFF203040, 0x10FFFFFF});
        Fixtures.idleUntil(() -> button.getVisibility() == View.VISIBLE && !button.isLayoutRequested());
        // The button's 10 game units are fewer pixels than 44 dp; it sits one margin right of the control.
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(44 * density), button.getWidth());
        assertEquals(decor.getWidth() / 2 + Math.round(4 * density), button.getLeft());
        assertEquals(0, button.getTop());
        button.performClick();
        assertTrue(activity.isFinishing());
        Fixtures.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
    }
}
