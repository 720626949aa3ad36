// Stands in for the app's backend REST servers, the locker's control side and the update server,
// which cannot be had here: routes by path on every host (a doubled slash is accepted) and
// answers from StubState.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiServlet extends HttpServlet {

    // time between the put-in call and the locker reporting the closed door
    static final long DOOR_CLOSE_MS = 500;

    final StubState state;
    final StubServer server;
    final ScheduledExecutorService locker;

    public ApiServlet(StubState state, StubServer server, ScheduledExecutorService locker) {
        this.state = state;
        this.server = server;
        this.locker = locker;
    }

    /**
     * Overriding service bypasses HttpServlet's dispatch to doGet, doPost and the rest, including
     * its built-in HEAD and OPTIONS handling; every method goes through the path checks below, so
     * a HEAD on /api/app/latest gets the 404 from update.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = URI.create(req.getRequestURI().replaceAll("/{2,}", "/")).getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String method = req.getMethod();
        String[] seg = path.substring(1).split("/");
        JSONObject body = new JSONObject();
        if ("POST".equals(method) || "PUT".equals(method)) {
            String text = new String(readAll(req.getInputStream()), StandardCharsets.UTF_8).trim();
            if (text.length() > 0) {
                body = JSON.parseObject(text);
            }
        }

        synchronized (state) {
            // paths without a token: login, update server, admin
            if ("POST".equals(method) && path.equals("/auth/employee/pdaLogin")) {
                json(resp, 200, login(body));
                return;
            }
            if (path.startsWith("/api/app/") || path.startsWith("/api/trainedData/")) {
                update(method, seg, resp);
                return;
            }
            if (path.startsWith("/admin/")) {
                json(resp, 200, admin(method, path, body));
                return;
            }
            if (!path.startsWith("/api/")) {
                json(resp, 404, fail("接口不存在"));
                return;
            }
            if (state.outage != null && path.startsWith(state.outage)) {
                state.outage = null;
                resp.setStatus(502);
                resp.setContentType("text/html");
                resp.getWriter().write("<html><body><h1>502 Bad Gateway</h1></body></html>");
                return;
            }

            String auth = req.getHeader("Authorization");
            JSONObject user = null;
            if (auth != null && auth.startsWith("Bearer ")) {
                user = state.staffByToken(auth.substring(7).trim());
            }
            if (user == null) {
                json(resp, 401, fail("登录已失效，请重新登录"));
                return;
            }
            JSONObject site = state.worksite(user.getString("worksite"));
            JSONObject answer = api(method, path, seg, body, req, user, site);
            if (answer == null) {
                json(resp, 404, fail("接口不存在"));
            } else {
                json(resp, 200, answer);
            }
        }
    }

    JSONObject login(JSONObject body) {
        JSONObject user = StubState.find(state.staff, "phone", body.getString("phone"));
        if (user == null) {
            return fail("账号不存在");
        }
        if (!user.getString("password").equals(body.getString("password"))) {
            return fail("密码错误");
        }
        JSONObject site = state.worksite(user.getString("worksite"));
        JSONObject ws = new JSONObject();
        ws.put("_id", site.getString("_id"));
        ws.put("siteCode", site.getString("siteCode"));
        ws.put("worksiteSmsAble", site.getBooleanValue("worksiteSmsAble"));
        ws.put("schoolCode", site.getString("schoolCode"));
        ws.put("shortName", site.getString("shortName"));
        ws.put("schoolCampus", site.getString("schoolCampus"));
        JSONObject data = new JSONObject();
        data.put("_id", user.getString("_id"));
        data.put("nameZH", user.getString("nameZH"));
        data.put("phone", user.getString("phone"));
        data.put("worksite", ws);

        JSONObject r = ok("登录成功");
        r.put("token", state.newToken(user.getString("_id")));
        r.put("data", data);
        r.put("mobileReg", state.rules.getString("mobileReg"));
        r.put("storageNoReg", state.rules.getString("storageNoReg"));
        r.put("storageNoPrefies", state.rules.getString("storageNoPrefies"));
        return r;
    }

    void update(String method, String[] seg, HttpServletResponse resp) throws IOException {
        // seg: api, app|trainedData, latest|apk|file, {version}
        if (!"GET".equals(method) || seg.length < 3) {
            json(resp, 404, fail("接口不存在"));
            return;
        }
        if ("app".equals(seg[1]) && "latest".equals(seg[2])) {
            JSONObject r = ok("成功");
            r.put("version", state.appVersion);
            r.put("forceUpdate", state.forceUpdate);
            json(resp, 200, r);
        } else if ("app".equals(seg[1]) && "apk".equals(seg[2]) && seg.length == 4) {
            byte[] apk = state.apks.get(seg[3]);
            if (apk == null) {
                json(resp, 404, fail("该版本不存在"));
            } else {
                bytes(resp, "application/vnd.android.package-archive", apk);
            }
        } else if ("trainedData".equals(seg[1]) && "latest".equals(seg[2])) {
            JSONObject r = ok("成功");
            r.put("version", state.modelVersion);
            json(resp, 200, r);
        } else if ("trainedData".equals(seg[1]) && "file".equals(seg[2]) && seg.length == 4) {
            if (!state.modelVersions.contains(seg[3])) {
                json(resp, 404, fail("该字库版本不存在"));
            } else if (!state.modelFile.isFile()) {
                json(resp, 404, fail("字库文件不存在"));
            } else {
                bytes(resp, "application/octet-stream", Files.readAllBytes(state.modelFile.toPath()));
            }
        } else {
            json(resp, 404, fail("接口不存在"));
        }
    }

    JSONObject admin(String method, String path, JSONObject body) throws IOException {
        if (!"POST".equals(method)) {
            return fail("接口不存在");
        }
        if (path.equals("/admin/reset")) {
            state.load();
            return ok("数据已重置");
        }
        if (path.equals("/admin/app/publish")) {
            String version = body.getString("version");
            if (version == null || version.isEmpty()) {
                return fail("版本号不能为空");
            }
            state.appVersion = version;
            state.forceUpdate = body.getBooleanValue("forceUpdate");
            state.apks.put(version, StubState.makeApk(version));
            return ok("发布成功");
        }
        if (path.equals("/admin/trainedData/publish")) {
            String version = body.getString("version");
            if (version == null || version.isEmpty()) {
                return fail("版本号不能为空");
            }
            state.modelVersion = version;
            state.modelVersions.add(version);
            return ok("发布成功");
        }
        if (path.equals("/admin/outage")) {
            state.outage = body.getString("path");
            return ok("下一次调用将失败");
        }
        if (path.equals("/admin/parcel")) {
            // what the backend holds for a parcel, for tests and runs
            JSONObject r = ok("成功");
            r.put("data", state.parcel(body.getString("expressNo")));
            return r;
        }
        if (path.equals("/admin/locker/closeEmpty")) {
            // the locker hardware reports a cell closed with nothing in it
            String boxId = body.getString("boxId");
            JSONObject box = state.box(boxId);
            JSONObject sub = box == null ? null : StubState.subBox(box, body.getIntValue("subBoxNo"));
            if (sub == null) {
                return fail("箱格不存在");
            }
            if (!StubState.takeCell(sub)) {
                return fail("该箱格已无可用格口");
            }
            server.emit("batchPutinJustCloseCell-" + boxId + "-" + body.getString("userId"), sub.getString("no"));
            return ok("格口已关闭");
        }
        return fail("接口不存在");
    }

    JSONObject api(String method, String path, String[] seg, JSONObject body, HttpServletRequest req,
                   JSONObject user, JSONObject site) {
        String siteId = site.getString("_id");
        String last = seg[seg.length - 1];

        // ---- work site and boxes ----
        if ("GET".equals(method) && path.startsWith("/api/worksite/checkExpressHandleAbleOrNot/")) {
            if (!siteId.equals(last)) {
                return fail("无权操作该网点");
            }
            if (site.getDoubleValue("balance") <= 0) {
                return fail("网点钱包余额已用完，请充值后再使用");
            }
            return ok("网点可正常处理快递");
        }
        if ("GET".equals(method) && path.startsWith("/api/box/count/")) {
            if (!siteId.equals(last)) {
                return fail("无权操作该网点");
            }
            JSONObject r = ok("成功");
            r.put("count", siteBoxes(siteId).size());
            return r;
        }
        if ("GET".equals(method) && path.startsWith("/api/box/list/")) {
            if (!siteId.equals(last)) {
                return fail("无权操作该网点");
            }
            JSONArray data = new JSONArray();
            for (JSONObject box : siteBoxes(siteId)) {
                JSONObject b = new JSONObject();
                b.put("_id", box.getString("_id"));
                b.put("no", box.getIntValue("no"));
                data.add(b);
            }
            JSONObject r = ok("成功");
            r.put("data", data);
            return r;
        }
        if ("GET".equals(method) && path.startsWith("/api/box/listItem/")) {
            JSONObject box = state.box(last);
            if (box == null || !siteId.equals(box.getString("worksite"))) {
                return fail("快递柜不存在");
            }
            JSONArray data = new JSONArray();
            JSONArray subs = box.getJSONArray("subBoxes");
            for (int i = 0; i < subs.size(); i++) {
                JSONObject s = subs.getJSONObject(i);
                JSONObject o = new JSONObject();
                o.put("_id", s.getString("_id"));
                o.put("no", s.getIntValue("no"));
                o.put("bigAble", s.getIntValue("bigAble"));
                o.put("midAble", s.getIntValue("midAble"));
                o.put("smallAble", s.getIntValue("smallAble"));
                data.add(o);
            }
            JSONObject r = ok("成功");
            r.put("data", data);
            return r;
        }
        if ("GET".equals(method) && path.startsWith("/api/box/batchOpen/") && seg.length == 5) {
            JSONObject box = state.box(seg[3]);
            if (box == null || !siteId.equals(box.getString("worksite"))) {
                return fail("快递柜不存在");
            }
            JSONObject sub = StubState.subBox(box, parseInt(seg[4]));
            if (sub == null) {
                return fail("箱格不存在");
            }
            if (StubState.freeCells(sub) <= 0) {
                return fail("该箱格已无可用格口");
            }
            return ok("已打开 " + sub.getIntValue("no") + " 号箱的可用格口");
        }
        if ("POST".equals(method) && path.equals("/api/box/toPutin")) {
            return toPutin(body, user, siteId);
        }
        if ("GET".equals(method) && path.equals("/api/box/socketMsgFeedback")) {
            JSONObject p = state.parcel(req.getParameter("expressNo"));
            if (p == null || !"box".equals(p.getString("state")) || !p.getString("boxId").equals(req.getParameter("boxId"))) {
                return fail("投柜记录不存在");
            }
            p.put("feedback", true);
            return ok("回执已记录");
        }

        // ---- parcels ----
        if ("GET".equals(method) && path.equals("/api/expressTosend/toConfirmSum")) {
            JSONObject r = ok("成功");
            r.put("data", toConfirm(siteId).size());
            return r;
        }
        if ("PUT".equals(method) && path.equals("/api/expressTosend/confirmBatch")) {
            List<JSONObject> list = toConfirm(siteId);
            for (JSONObject p : list) {
                p.put("notified", true);
            }
            return ok("已通知 " + list.size() + " 位客户取件");
        }
        if ("POST".equals(method) && path.equals("/api/expressTosend/arrive")) {
            String expressNo = body.getString("expressNo");
            String phone = body.getString("receiverPhone");
            if (expressNo == null || expressNo.isEmpty()) {
                return fail("物流单号不能为空");
            }
            if (phone == null || !Pattern.compile(state.rules.getString("mobileReg")).matcher(phone).find()) {
                return fail("收件人手机号码不正确");
            }
            JSONObject p = state.parcel(expressNo);
            if (p != null && isIn(p)) {
                return fail("该快递已到站，请勿重复操作");
            }
            p = parcelOrNew(p, expressNo, siteId);
            p.put("phone", phone);
            p.put("state", "in");
            p.put("notified", false);
            return ok("到站成功");
        }
        if ("GET".equals(method) && path.startsWith("/api/expressTosend/getCurrTag/") && seg.length == 5) {
            JSONObject shelf = state.shelf(seg[3], seg[4]);
            JSONObject r = ok("成功");
            r.put("data", shelf == null ? 0 : shelf.getIntValue("tag"));
            return r;
        }
        if ("PUT".equals(method) && path.equals("/api/expressTosend/resetTag")) {
            String storageNo = body.getString("prevStorage");
            String tag = body.getString("tag");
            if (storageNo == null || storageNo.isEmpty() || "--".equals(storageNo)) {
                return fail("请先设置货架编号");
            }
            if (tag == null || !tag.matches("\\d{1,6}")) {
                return fail("编号必须是数字");
            }
            state.shelfOrNew(site.getString("siteCode"), storageNo).put("tag", Integer.parseInt(tag));
            return ok("编号已设置");
        }
        if ("POST".equals(method) && path.equals("/api/expressTosend/simpleIn")) {
            String expressNo = body.getString("expressNo");
            String storageNo = body.getString("storageNo");
            if (expressNo == null || expressNo.isEmpty()) {
                return fail("物流单号不能为空");
            }
            if (storageNo == null || storageNo.isEmpty() || "--".equals(storageNo)) {
                return fail("请先配置货架编号");
            }
            JSONObject p = state.parcel(expressNo);
            if (p != null && isIn(p)) {
                return fail("该快递已入库，请勿重复操作");
            }
            JSONObject shelf = state.shelfOrNew(site.getString("siteCode"), storageNo);
            int number = shelf.getIntValue("tag") + 1;
            shelf.put("tag", number);
            p = parcelOrNew(p, expressNo, siteId);
            p.put("phone", body.getString("receiverPhone"));
            p.put("state", "in");
            p.put("storageNo", storageNo);
            p.put("tag", number);
            p.put("batchIn", body.getBooleanValue("batchIn"));
            p.put("notified", false);
            JSONObject r = ok("入库成功");
            r.put("number", number);
            return r;
        }
        if ("GET".equals(method) && path.startsWith("/api/expressTosend/getPhoneByExpressNo/")) {
            JSONObject p = state.parcel(last);
            if (p == null || p.getString("phone") == null) {
                return fail("未找到该快递的收件人信息");
            }
            JSONObject r = ok("成功");
            r.put("phone", p.getString("phone"));
            r.put("_id", p.getString("_id"));
            return r;
        }
        if ("GET".equals(method) && path.startsWith("/api/expressTosend/checkExpressNoCanHandleOrNot/")) {
            JSONObject company = state.companyOf(last);
            if (company == null) {
                return fail("无法识别该快递公司，请检查物流单号");
            }
            JSONObject p = state.parcel(last);
            if (p != null && "box".equals(p.getString("state"))) {
                return fail("该快递已投柜，请勿重复投递");
            }
            JSONObject r = ok("可以投柜");
            r.put("companyId", company.getString("_id"));
            return r;
        }
        if ("PUT".equals(method) && (path.equals("/api/expressTosend/upCompatible0") || path.equals("/api/expressTosend/upCompatible1"))) {
            return shelve(path.endsWith("1"), body, siteId);
        }
        return null;
    }

    JSONObject toPutin(JSONObject body, JSONObject user, final String siteId) {
        final String boxId = body.getString("boxId");
        final String expressNo = body.getString("expressNo");
        final String userId = user.getString("_id");
        JSONObject box = state.box(boxId);
        if (box == null || !siteId.equals(box.getString("worksite"))) {
            return fail("快递柜不存在");
        }
        final JSONObject sub = StubState.subBox(box, body.getIntValue("subBoxNo"));
        if (sub == null) {
            return fail("箱格不存在");
        }
        if (expressNo == null || expressNo.isEmpty()) {
            return fail("物流单号不能为空");
        }
        JSONObject p = null;
        String expressId = body.getString("expressId");
        if (expressId != null && !"-1".equals(expressId)) {
            p = StubState.find(state.parcels, "_id", expressId);
        }
        if (p == null) {
            p = state.parcel(expressNo);
        }
        if (p != null && "box".equals(p.getString("state"))) {
            return fail("该快递已投柜，请勿重复投递");
        }
        final JSONObject parcel = p;
        final String phone = body.getString("phone");
        final String companyId = body.getString("companyId");

        // the courier puts the parcel in and closes the door; the locker then reports
        locker.schedule(new Runnable() {
            @Override
            public void run() {
                String event;
                synchronized (state) {
                    if (StubState.takeCell(sub)) {
                        JSONObject q = parcelOrNew(parcel, expressNo, siteId);
                        q.put("expressNo", expressNo);
                        q.put("phone", phone);
                        q.put("companyId", companyId);
                        q.put("state", "box");
                        q.put("boxId", boxId);
                        q.put("subBoxNo", sub.getIntValue("no"));
                        q.put("notified", false);
                        event = "batchPutinSuccess-" + boxId + "-" + userId;
                    } else {
                        event = "handleErr-" + siteId + "-" + userId;
                    }
                }
                server.emit(event, expressNo);
            }
        }, DOOR_CLOSE_MS, TimeUnit.MILLISECONDS);
        return ok("格口已打开，请投柜并关门");
    }

    JSONObject shelve(boolean known, JSONObject body, String siteId) {
        String expressNo = body.getString("expressNo");
        String storageNo = body.getString("storageNo");
        if (expressNo == null || expressNo.isEmpty() || storageNo == null || storageNo.isEmpty()) {
            return fail("物流单号和库位编号不能为空");
        }
        JSONObject p;
        if (known) {
            p = StubState.find(state.parcels, "_id", body.getString("expressId"));
            if (p == null) {
                return fail("快递记录不存在");
            }
        } else {
            p = state.parcel(expressNo);
        }
        // parcels still waiting for pickup at that storage code
        List<JSONObject> others = new ArrayList<>();
        for (int i = 0; i < state.parcels.size(); i++) {
            JSONObject o = state.parcels.getJSONObject(i);
            if (o != p && siteId.equals(o.getString("worksite")) && "in".equals(o.getString("state"))
                    && storageNo.equals(o.getString("storageNo"))) {
                others.add(o);
            }
        }
        if (!others.isEmpty()) {
            if (!body.getBooleanValue("needSetOthersOut")) {
                JSONObject r = fail("库位 " + storageNo + " 还有 " + others.size() + " 件快递未取，是否设为已取件后继续上架？");
                r.put("errCode", "shopUpErr02");
                return r;
            }
            for (JSONObject o : others) {
                o.put("state", "out");
            }
        }
        p = parcelOrNew(p, expressNo, siteId);
        p.put("expressNo", expressNo);
        p.put("phone", body.getString("receiverPhone"));
        p.put("state", "in");
        p.put("storageNo", storageNo);
        p.put("notified", false);
        return ok("上架成功");
    }

    List<JSONObject> siteBoxes(String siteId) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < state.boxes.size(); i++) {
            JSONObject b = state.boxes.getJSONObject(i);
            if (siteId.equals(b.getString("worksite"))) {
                list.add(b);
            }
        }
        return list;
    }

    // the site's parcels that are in (shelf or locker) and not yet notified
    List<JSONObject> toConfirm(String siteId) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < state.parcels.size(); i++) {
            JSONObject p = state.parcels.getJSONObject(i);
            if (siteId.equals(p.getString("worksite")) && isIn(p) && !p.getBooleanValue("notified")) {
                list.add(p);
            }
        }
        return list;
    }

    static boolean isIn(JSONObject p) {
        return "in".equals(p.getString("state")) || "box".equals(p.getString("state"));
    }

    JSONObject parcelOrNew(JSONObject p, String expressNo, String siteId) {
        if (p == null) {
            p = new JSONObject();
            p.put("_id", state.newId("ex"));
            p.put("expressNo", expressNo);
            state.parcels.add(p);
        }
        p.put("worksite", siteId);
        JSONObject company = state.companyOf(expressNo);
        if (company != null) {
            p.put("companyId", company.getString("_id"));
        }
        return p;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static JSONObject ok(String message) {
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("message", message);
        return r;
    }

    static JSONObject fail(String message) {
        JSONObject r = new JSONObject();
        r.put("success", false);
        r.put("message", message);
        return r;
    }

    static void json(HttpServletResponse resp, int status, JSONObject o) throws IOException {
        byte[] b = o.toJSONString().getBytes(StandardCharsets.UTF_8);
        resp.setStatus(status);
        resp.setContentType("application/json;charset=utf-8");
        resp.setContentLength(b.length);
        resp.getOutputStream().write(b);
    }

    static void bytes(HttpServletResponse resp, String type, byte[] b) throws IOException {
        resp.setStatus(200);
        resp.setContentType(type);
        resp.setContentLength(b.length);
        resp.getOutputStream().write(b);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
