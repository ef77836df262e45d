package pt.rgo.lcomng;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void catalogUrlIsTheResourceUnlessThePreferenceIsSet() {
        assertEquals(context.getString(R.string.catalog_url), CatalogRepository.catalogUrl(context));
        assertEquals("https://catalog.example.com/android-catalog.json", CatalogRepository.catalogUrl(context));
        context.getSharedPreferences("catalog", 0).edit().putString("url", "http://127.0.0.1:1/android-catalog.json").commit();
        assertEquals("http://127.0.0.1:1/android-catalog.json", CatalogRepository.catalogUrl(context));
    }
}
