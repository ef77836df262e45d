/*
 * Keeps the game catalog as a JSON file in app storage and icon PNGs in an icons folder,
 * downloading both over HTTP. load() serves the cached catalog and starts a background refresh,
 * which only replaces the file for the next call. Without a readable cache, load() fetches
 * synchronously. Catalog writes go to a .part file that is then renamed over the old one.
 */
package pt.rgo.lcomng;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CatalogRepository {
    private static final String CATALOG="android-catalog.json";
    private CatalogRepository(){}
    /**
     * A URL saved under "url" in the "catalog" preferences wins; a null or empty value falls back
     * to the built-in string resource.
     */
    static String catalogUrl(Context c){SharedPreferences p=c.getSharedPreferences("catalog",Context.MODE_PRIVATE);
        String v=p.getString("url",null);return v==null||v.isEmpty()?c.getString(R.string.catalog_url):v;}
    static File catalogFile(Context c){return new File(c.getFilesDir(),CATALOG);}
    // Returns the cached catalog at once and refreshes it in the background; fetches it only when no usable cache exists.
    static JSONObject load(Context c) throws Exception {
        // A cache that fails to read or parse is ignored here and replaced by a fresh fetch.
        // Errors from that fetch or write propagate to the caller.
        File f=catalogFile(c);if(f.isFile()){try{JSONObject o=new JSONObject(read(f));refresh(c);return o;}catch(Exception ignored){}}
        JSONObject remote=new JSONObject(fetch(catalogUrl(c)));write(f,remote.toString());return remote;
    }
    /**
     * The thread captures only the application context, not the caller's context. Failures are
     * dropped, leaving the old cache in place.
     */
    private static void refresh(Context c){Context app=c.getApplicationContext();new Thread(()->{try{JSONObject o=new JSONObject(fetch(catalogUrl(app)));write(catalogFile(app),o.toString());}catch(Exception ignored){}},"catalog-refresh").start();}
    static File iconFile(Context c,String id){File d=new File(c.getFilesDir(),"icons");if(!d.isDirectory()&&!d.mkdirs())return null;File f=new File(d,id+".png");
        // Comparing canonical paths rejects ids whose file would land outside the icons folder,
        // such as ones containing slashes or "..", and returns null for them.
        try{if(!d.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))return null;}catch(IOException e){return null;}return f;}
    /**
     * inSampleSize 2 decodes at half width and half height, so a quarter of the pixels.
     */
    static Bitmap cachedIcon(Context c,String id){File f=iconFile(c,id);if(f!=null&&f.isFile()){BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;return BitmapFactory.decodeFile(f.getAbsolutePath(),o);}return null;}
    /**
     * Skips when there is no icon URL, the id is rejected or the icon is already cached. A non-2xx
     * response is ignored, and an I/O error deletes the partial file.
     */
    static void downloadIcon(Context c,CatalogGame g){if(g.icon.isEmpty())return;File f=iconFile(c,g.id);if(f==null||f.isFile())return;File t=new File(f.getParentFile(),f.getName()+".part");try{HttpURLConnection h=(HttpURLConnection)new URL(g.icon).openConnection();h.setConnectTimeout(15000);h.setReadTimeout(30000);h.setInstanceFollowRedirects(true);h.setRequestProperty("User-Agent","lcom-ng-android");try{int code=h.getResponseCode();if(code<200||code>=300)return;try(InputStream in=h.getInputStream();OutputStream out=new FileOutputStream(t)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);}f.delete();t.renameTo(f);}finally{h.disconnect();}}catch(IOException ignored){t.delete();}}
    private static String fetch(String url) throws IOException {
        HttpURLConnection h=(HttpURLConnection)new URL(url).openConnection();h.setConnectTimeout(20000);h.setReadTimeout(30000);h.setInstanceFollowRedirects(true);h.setRequestProperty("User-Agent","lcom-ng-android");h.setRequestProperty("Accept","application/json");
        try{int code=h.getResponseCode();if(code<200||code>=300)throw new IOException("Catalog HTTP "+code);try(InputStream in=h.getInputStream()){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[16384];int n;while((n=in.read(b))!=-1)out.write(b,0,n);return new String(out.toByteArray(),StandardCharsets.UTF_8);}}finally{h.disconnect();}
    }
    private static String read(File f) throws IOException {try(InputStream in=new FileInputStream(f)){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[16384];int n;while((n=in.read(b))!=-1)out.write(b,0,n);return new String(out.toByteArray(),StandardCharsets.UTF_8);}}
    private static void write(File f,String s) throws IOException {File t=new File(f.getParentFile(),f.getName()+".part");try(Writer w=new OutputStreamWriter(new FileOutputStream(t),StandardCharsets.UTF_8)){w.write(s);}f.delete();if(!t.renameTo(f))throw new IOException("Cannot cache catalog");}
}
