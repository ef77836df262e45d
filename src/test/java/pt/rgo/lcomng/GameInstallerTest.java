package pt.rgo.lcomng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final Fixtures server = new Fixtures();

    private CatalogGame game(String id, String version) throws Exception {
        return CatalogGame.from(server.game(id, version), server.url("/"));
    }

    private static String[] sorted(File directory) {
        String[] names = directory.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void aHashMismatchInstallsNothingAndLeavesNoDownload() throws Exception {
        CatalogGame alpha = game("alpha", "1");
        alpha.version().sha256 = Fixtures.sha256(new byte[0]);
        IOException failure = assertThrows(IOException.class, () -> GameInstaller.install(context, alpha, null));
        assertEquals("Download verification failed", failure.getMessage());
        assertNull(GameInstaller.installedManifest(context, "alpha"));
        assertEquals(0, GameInstaller.installedBytes(context));
        assertEquals(0, new File(context.getCacheDir(), "downloads").list().length);
    }

    @Test
    public void aZipEntryThatEscapesTheFolderFails() throws Exception {
        CatalogGame alpha = game("alpha", "1");
        byte[] zip = Fixtures.zip("manifest.json", "{}", "../../escaped.txt", "outside");
        server.files.put("/bundles/alpha.zip", zip);
        alpha.version().sha256 = Fixtures.sha256(zip);
        assertEquals("Unsafe bundle path", assertThrows(IOException.class, () -> GameInstaller.install(context, alpha, null)).getMessage());
        assertFalse(new File(GameInstaller.gamesRoot(context), "escaped.txt").exists());
        assertNull(GameInstaller.installedManifest(context, "alpha"));
    }

    @Test
    public void aNewCatalogVersionReplacesTheOldOne() throws Exception {
        GameInstaller.install(context, game("alpha", "1"), null);
        CatalogGame next = game("alpha", "2");
        assertTrue(GameInstaller.hasUpdate(context, next));
        assertFalse(GameInstaller.isInstalled(context, next));
        long[] progress = new long[2];
        GameInstaller.install(context, next, (done, total) -> { progress[0] = done; progress[1] = total; });
        assertEquals(progress[1], progress[0]);
        assertFalse(GameInstaller.hasUpdate(context, next));
        assertTrue(GameInstaller.isInstalled(context, next));
        assertArrayEquals(new String[] {"2", "current"}, sorted(GameInstaller.gameRoot(context, "alpha")));
    }

    @Test
    public void pruneKeepsTheRetainedGamesAndLooseFiles() throws Exception {
        GameInstaller.install(context, game("alpha", "1"), null);
        GameInstaller.install(context, game("beta", "1"), null);
        assertTrue(new File(GameInstaller.gamesRoot(context), "notes.txt").createNewFile());
        GameInstaller.prune(context, Set.of("alpha"));
        assertArrayEquals(new String[] {"alpha", "notes.txt"}, sorted(GameInstaller.gamesRoot(context)));
    }
}
