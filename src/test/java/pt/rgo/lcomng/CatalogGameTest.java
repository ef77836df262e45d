package pt.rgo.lcomng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogGameTest {
    private static CatalogGame game(String... abis) throws Exception {
        JSONObject versions = new JSONObject();
        for (String abi : abis) versions.put(abi, new JSONObject().put("version", abi));
        return CatalogGame.from(new JSONObject().put("id", "alpha").put("abis", versions), "http://h/c/");
    }

    @Test
    public void relativePathsResolveAgainstTheBaseAndMissingFieldsFallBack() throws Exception {
        JSONObject bundle = new JSONObject().put("url", "/bundles/a.zip");
        CatalogGame relative = CatalogGame.from(new JSONObject().put("id", "alpha").put("icon", "icons/a.png")
                .put("abis", new JSONObject().put("x86_64", bundle)), "http://h/c//");
        assertEquals("http://h/c/icons/a.png", relative.icon);
        assertEquals("http://h/c/bundles/a.zip", relative.versions.get("x86_64").url);
        assertEquals("alpha", relative.name);
        assertEquals("", relative.description);
        assertEquals("auto", relative.orientation);
        assertEquals("", relative.versions.get("x86_64").sha256);
        bundle.put("url", "https://cdn/a.zip");
        CatalogGame absolute = CatalogGame.from(new JSONObject().put("icon", "http://i/a.png").put("abis", new JSONObject().put("x86_64", bundle)), "http://h/c");
        assertEquals("http://i/a.png", absolute.icon);
        assertEquals("https://cdn/a.zip", absolute.versions.get("x86_64").url);
        assertEquals("", CatalogGame.from(new JSONObject(), "http://h/c").icon);
    }

    @Test
    public void versionTakesTheDeviceAbisFirstThenTheFixedOrder() throws Exception {
        // Robolectric's device reports armeabi-v7a only.
        assertEquals("armeabi-v7a", game("x86_64", "armeabi-v7a").version().version);
        assertEquals("arm64-v8a", game("x86_64", "arm64-v8a").version().version);
        assertNull(game("mips").version());
    }
}
