package pt.rgo.lcomng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final Fixtures server = new Fixtures();

    @Before
    public void serve() throws Exception {
        server.files.put("/android-catalog.json", "{\"served\":true}".getBytes());
    }

    private void pointAtServer() {
        context.getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putString("url", server.url("/android-catalog.json")).commit();
    }

    @Test
    public void catalogUrlIsTheResourceUnlessThePreferenceIsSet() {
        assertEquals(context.getString(R.string.catalog_url), CatalogRepository.catalogUrl(context));
        assertEquals("https://catalog.example.com/android-catalog.json", CatalogRepository.catalogUrl(context));
        pointAtServer();
        assertEquals(server.url("/android-catalog.json"), CatalogRepository.catalogUrl(context));
    }

    @Test
    public void aCacheIsReturnedAtOnceAndRefreshedInTheBackground() throws Exception {
        pointAtServer();
        File cache = CatalogRepository.catalogFile(context);
        Files.writeString(cache.toPath(), "{\"cached\":true}");
        assertTrue(CatalogRepository.load(context).optBoolean("cached"));
        Fixtures.idleUntil(() -> read(cache).contains("served"));
    }

    @Test
    public void aCacheThatFailsToParseIsReplacedByAFetch() throws Exception {
        pointAtServer();
        Files.writeString(CatalogRepository.catalogFile(context).toPath(), "{broken");
        assertTrue(CatalogRepository.load(context).optBoolean("served"));
        assertTrue(read(CatalogRepository.catalogFile(context)).contains("served"));
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void iconsStayInTheirFolderAndDownloadIntoTheCache() throws Exception {
        assertNull(CatalogRepository.iconFile(context, "../catalog"));
        server.files.put("/icons/alpha.png", Files.readAllBytes(new File("src/main/res/mipmap/ic_launcher.png").toPath()));
        CatalogGame game = CatalogGame.from(new JSONObject().put("id", "alpha").put("icon", "icons/alpha.png"), server.url("/"));
        assertNull(CatalogRepository.cachedIcon(context, "alpha"));
        CatalogRepository.downloadIcon(context, game);
        assertNotNull(CatalogRepository.cachedIcon(context, "alpha"));
    }
}
