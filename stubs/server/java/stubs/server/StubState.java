// Stands in for the app's backend database, which cannot be had here: the in-memory state of
// the stub server, seeded from stubs/server/data.json (-Dstub.dir) and reloaded by /admin/reset.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubState {

    final File stubDir;

    JSONObject rules;
    JSONArray worksites;
    JSONArray staff;
    JSONArray companies;
    JSONArray boxes;
    JSONArray parcels;
    JSONArray shelves;

    // update server: latest release and every published APK, latest model and its versions
    String appVersion;
    boolean forceUpdate;
    Map<String, byte[]> apks = new HashMap<>();
    String modelVersion;
    Set<String> modelVersions = new HashSet<>();
    File modelFile;

    // token -> staff _id
    Map<String, String> tokens = new HashMap<>();
    // path of the next API call that fails as a broken gateway would (null: none)
    String outage;
    int nextId;

    public StubState(File stubDir) {
        this.stubDir = stubDir;
    }

    public synchronized void load() throws IOException {
        File dataFile = new File(stubDir, "server/data.json");
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        rules = seed.getJSONObject("rules");
        worksites = seed.getJSONArray("worksites");
        staff = seed.getJSONArray("staff");
        companies = seed.getJSONArray("companies");
        boxes = seed.getJSONArray("boxes");
        parcels = seed.getJSONArray("parcels");
        shelves = seed.getJSONArray("shelves");
        outage = null;

        JSONObject app = seed.getJSONObject("app");
        appVersion = app.getString("version");
        forceUpdate = app.getBooleanValue("forceUpdate");
        apks.clear();
        apks.put(appVersion, makeApk(appVersion));

        JSONObject model = seed.getJSONObject("trainedData");
        modelVersion = model.getString("version");
        modelVersions.clear();
        modelVersions.add(modelVersion);
        modelFile = new File(stubDir, model.getString("file"));

        tokens.clear();
        nextId = 1000;
    }

    // made-up APK bytes (64 KB) that name their version
    static byte[] makeApk(String version) {
        byte[] head = ("STUB-APK " + version + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = i < head.length ? head[i] : (byte) (i % 251);
        }
        return apk;
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    String newToken(String staffId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, staffId);
        return token;
    }

    static JSONObject find(JSONArray arr, String key, Object value) {
        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (value != null && value.toString().equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    JSONObject staffByToken(String token) {
        String id = tokens.get(token);
        return id == null ? null : find(staff, "_id", id);
    }

    JSONObject worksite(String id) {
        return find(worksites, "_id", id);
    }

    JSONObject parcel(String expressNo) {
        return find(parcels, "expressNo", expressNo);
    }

    // the company whose longest prefix starts the number
    JSONObject companyOf(String expressNo) {
        JSONObject best = null;
        int bestLen = 0;
        for (int i = 0; i < companies.size(); i++) {
            JSONObject c = companies.getJSONObject(i);
            JSONArray pres = c.getJSONArray("prefixes");
            for (int j = 0; j < pres.size(); j++) {
                String p = pres.getString(j);
                if (expressNo.startsWith(p) && p.length() > bestLen) {
                    best = c;
                    bestLen = p.length();
                }
            }
        }
        return best;
    }

    JSONObject box(String boxId) {
        return find(boxes, "_id", boxId);
    }

    static JSONObject subBox(JSONObject box, int no) {
        return find(box.getJSONArray("subBoxes"), "no", no);
    }

    static int freeCells(JSONObject sub) {
        return sub.getIntValue("bigAble") + sub.getIntValue("midAble") + sub.getIntValue("smallAble");
    }

    // takes one free cell, smallest first; false when none is free
    static boolean takeCell(JSONObject sub) {
        String[] sizes = {"smallAble", "midAble", "bigAble"};
        for (String size : sizes) {
            int n = sub.getIntValue(size);
            if (n > 0) {
                sub.put(size, n - 1);
                return true;
            }
        }
        return false;
    }

    JSONObject shelf(String siteCode, String storageNo) {
        for (int i = 0; i < shelves.size(); i++) {
            JSONObject s = shelves.getJSONObject(i);
            if (siteCode.equals(s.getString("siteCode")) && storageNo.equals(s.getString("storageNo"))) {
                return s;
            }
        }
        return null;
    }

    JSONObject shelfOrNew(String siteCode, String storageNo) {
        JSONObject s = shelf(siteCode, storageNo);
        if (s == null) {
            s = new JSONObject();
            s.put("siteCode", siteCode);
            s.put("storageNo", storageNo);
            s.put("tag", 0);
            shelves.add(s);
        }
        return s;
    }
}
