/*
 * Parses one catalog game entry into plain fields and a map of per-ABI downloads, resolving
 * relative icon and download paths against a base URL. version() and abi() then pick the entry for
 * the running device, trying the device's supported ABIs first in their reported order.
 */
package pt.rgo.lcomng;

import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class CatalogGame {
    final Map<String,Version> versions = new LinkedHashMap<>();
    String id,name,description,icon,archetype,orientation; JSONObject instructions;
    static final class Version { String url,version,sha256; long bytes; }
    /**
     * Missing fields fall back to empty strings, name to the id, orientation to "auto" and bytes
     * to 0. ABI entries that are not JSON objects are skipped.
     */
    static CatalogGame from(JSONObject o,String base) {
        CatalogGame g=new CatalogGame(); g.id=o.optString("id","");
        g.name=o.optString("name",g.id); g.description=o.optString("description","");
        g.archetype=o.optString("archetype","");
        g.orientation=o.optString("orientation","auto");
        g.icon=absolute(base,o.optString("icon",""));
        g.instructions=o.optJSONObject("instructions");
        JSONObject abis=o.optJSONObject("abis");
        if(abis!=null)for(Iterator<String> it=abis.keys();it.hasNext();){String abi=it.next();JSONObject entry=abis.optJSONObject(abi);if(entry==null)continue;
            Version v=new Version();v.url=absolute(base,entry.optString("url",""));v.bytes=entry.optLong("bytes",0);
            v.version=entry.optString("version","");v.sha256=entry.optString("sha256","");g.versions.put(abi,v);}
        return g;
    }
    private static String absolute(String base,String path){
        if(path.isEmpty())return "";
        if(path.startsWith("http://")||path.startsWith("https://"))return path;
        // Trailing slashes of the base and leading slashes of the path collapse into one, so base
        // "a/b//" with path "/c.png" gives "a/b/c.png".
        return base.replaceAll("/+$","")+"/"+path.replaceAll("^/+","");
    }
    Version version(){
        List<String> order=new ArrayList<>();for(String a:Build.SUPPORTED_ABIS)order.add(a);
        order.add("arm64-v8a");order.add("x86_64");order.add("armeabi-v7a");
        for(String abi:order){Version v=versions.get(abi);if(v!=null)return v;}return null;
    }
    /**
     * Unlike version(), this falls back to arm64-v8a and then to the first key in insertion order.
     * On an empty map the final next() throws NoSuchElementException.
     */
    String abi(){for(String a:Build.SUPPORTED_ABIS)if(versions.containsKey(a))return a;
        return versions.containsKey("arm64-v8a")?"arm64-v8a":versions.keySet().iterator().next();}
}
