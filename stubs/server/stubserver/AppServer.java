// Replacement (not the real service) for the app's server,
// http://api.newsfeed.example:808/one-wave-news/<action>: signed POST forms answered from its
// own in-memory state, loaded from the data files in stubs/server/data.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer implements HttpHandler {

    static final String BASE = "http://api.newsfeed.example:808";
    private static final String[] UNSIGNED = {"sign", "apk_sign", "apk_ver_name", "apk_ver_code", "channel"};

    private final Map<String, Object> state;
    /** phone → user */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** phone → last SMS code sent to it */
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private final JSONObject config = Stub.object("config.json");
    private final JSONObject articleData = Stub.object("articles.json");
    private final JSONArray signDays = Stub.array("sign_days.json");
    private final JSONArray tasks = Stub.array("tasks.json");
    private final JSONArray banners = Stub.array("banners.json");
    private final Random random = new Random();
    private int nextUserId = 10001;

    public AppServer(Map<String, Object> state) {
        this.state = state;
        long now = Instant.now().getEpochSecond();
        for (Object o : Stub.array("users.json")) {
            JSONObject user = (JSONObject) o;
            for (String list : new String[]{"coinRecords", "withdrawals"}) {
                for (Object r : user.getJSONArray(list)) {
                    JSONObject record = (JSONObject) r;
                    record.put("ctime", now - record.getLongValue("hours_ago") * 3600);
                    record.remove("hours_ago");
                }
            }
            users.put(user.getString("phone"), user);
        }
        state.put("users", users);
        state.put("sms", sms);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/article/")) {
            articlePage(ex);
            return;
        }
        String action = ex.getRequestURI().getPath().substring("/one-wave-news/".length());
        if (action.equals("market")) {
            // 金币商城页面 (MarketFragment 打开的网页)
            Stub.send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(Stub.file("static/market.html").toPath()));
            return;
        }
        if (ex.getRequestURI().getPath().startsWith(System.getProperty("stubserver.down", "-"))) {
            // A test's own switch (see JuheServer): the server answers nothing but errors.
            Stub.send(ex, 503, "text/plain; charset=utf-8", "down".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> p = Stub.params(ex);
        JSONObject reply;
        synchronized (state) {
            reply = answer(action, p);
        }
        if (reply == null) {
            Stub.send(ex, 404, "text/plain; charset=utf-8", ("no action " + action).getBytes(StandardCharsets.UTF_8));
        } else {
            Stub.json(ex, reply);
        }
    }

    private JSONObject answer(String action, Map<String, String> p) {
        if (!signOk(p)) {
            return fail(403, "签名错误");
        }
        switch (action) {
            case "send-sms": {
                String phone = p.get("phone");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return fail(201, "手机号格式不正确");
                }
                sms.put(phone, String.format("%06d", random.nextInt(1000000)));
                return ok(null, "验证码已发送");
            }
            case "login": {
                String code = sms.get(String.valueOf(p.get("phone")));
                if (code == null) {
                    return fail(202, "请先获取验证码");
                }
                if (!code.equals(p.get("captcha"))) {
                    return fail(203, "验证码错误");
                }
                JSONObject user = users.get(p.get("phone"));
                if (user == null) {
                    user = newUser(p.get("phone"));
                }
                return ok(userInfo(user), "登录成功");
            }
            case "get-sign-task-list":
                return ok(signDays, "");
            case "get-banner-list": {
                JSONArray list = new JSONArray();
                for (Object o : banners) {
                    JSONObject banner = (JSONObject) ((JSONObject) o).clone();
                    banner.put("image", BASE + "/static/" + banner.getString("image"));
                    banner.put("url", BASE + "/static/" + banner.getString("url"));
                    list.add(banner);
                }
                return ok(list, "");
            }
            case "get-article-list":
                return ok(articles(p.get("channel_id"), Stub.intParam(p, "page", 0), 0, Stub.intParam(p, "size", 10), null), "");
            case "get-relate-article-list": {
                int size = Stub.intParam(p, "size", 10);
                return ok(articles(p.get("channel_id"), 0, (Stub.intParam(p, "page", 1) - 1) * size, size, p.get("article_id")), "");
            }
            case "get-top-list": {
                JSONArray list = new JSONArray();
                for (Object o : articleData.getJSONArray("top")) {
                    list.add(article((JSONObject) o, Instant.now().getEpochSecond() - 600));
                }
                return ok(list, "");
            }
            case "get-new-version":
                return ok(config.getJSONObject("version"), "");
            default:
                break;
        }
        JSONObject user = null;
        for (JSONObject u : users.values()) {
            if (u.getString("token").equals(p.get("token"))) {
                user = u;
            }
        }
        boolean known = action.matches("get-user-info|update-user-info|get-coin-record|get-withdrawals-record"
                + "|get-lottery-count|add-lottery-count|sign-in|get-task-list|submit-task|bind-wechat");
        if (!known) {
            return null;
        }
        if (user == null) {
            return fail(401, "登录已失效，请重新登录");
        }
        newDay(user);
        String today = LocalDate.now().toString();
        switch (action) {
            case "get-user-info":
                return ok(userInfo(user), "");
            case "update-user-info":
                if (!isEmpty(p.get("user_name"))) {
                    user.put("user_name", p.get("user_name"));
                }
                if (!isEmpty(p.get("real_name"))) {
                    user.put("real_name", p.get("real_name"));
                }
                return ok(userInfo(user), "修改成功");
            case "bind-wechat":
                if (isEmpty(p.get("code"))) {
                    return fail(208, "微信授权失败");
                }
                user.put("wechat_bind", 1);
                return ok(userInfo(user), "绑定成功");
            case "get-coin-record":
                return ok(page(user.getJSONArray("coinRecords"), p), "");
            case "get-withdrawals-record":
                return ok(page(user.getJSONArray("withdrawals"), p), "");
            case "get-lottery-count": {
                JSONObject data = new JSONObject(true);
                data.put("count", user.getIntValue("lotteryCount"));
                data.put("max", config.getIntValue("lottery_max"));
                return ok(data, "");
            }
            case "add-lottery-count": {
                int count = user.getIntValue("lotteryCount");
                if (count >= config.getIntValue("lottery_max")) {
                    JSONObject r = fail(204, "今天的抽奖次数已用完");
                    r.put("data", count);
                    return r;
                }
                user.put("lotteryCount", count + 1);
                return ok(count + 1, "");
            }
            case "sign-in": {
                if (today.equals(user.getString("signDate"))) {
                    return fail(205, "今天已经签到过了，明天再来吧");
                }
                int day = LocalDate.now().minusDays(1).toString().equals(user.getString("signDate"))
                        && user.getIntValue("signDay") < signDays.size() ? user.getIntValue("signDay") + 1 : 1;
                int reward = signDays.getJSONObject(day - 1).getIntValue("reward");
                user.put("signDay", day);
                user.put("signDate", today);
                addCoin(user, reward, "签到奖励");
                return ok(user.getIntValue("coin"), "签到成功，获得" + reward + "金币");
            }
            case "get-task-list": {
                JSONArray list = new JSONArray();
                for (Object o : tasks) {
                    JSONObject task = (JSONObject) ((JSONObject) o).clone();
                    int count = user.getJSONObject("taskCounts").getIntValue(task.getString("task_type"));
                    task.put("count", count);
                    task.put("state", count >= task.getIntValue("max") ? 2 : 0);
                    if (task.containsKey("url")) {
                        task.put("url", BASE + "/static/" + task.getString("url"));
                    }
                    list.add(task);
                }
                return ok(list, "");
            }
            case "submit-task": {
                JSONObject task = null;
                for (Object o : tasks) {
                    if (((JSONObject) o).getString("task_type").equals(p.get("task_type"))) {
                        task = (JSONObject) o;
                    }
                }
                if (task == null) {
                    return fail(206, "任务不存在");
                }
                JSONObject counts = user.getJSONObject("taskCounts");
                int count = counts.getIntValue(p.get("task_type"));
                if (count >= task.getIntValue("max")) {
                    return fail(207, "该任务今天已完成");
                }
                int reward = Stub.intParam(p, "coin", 0);
                if (reward <= 0) {
                    // 签到翻倍: 再得一次今天的签到奖励
                    reward = task.getIntValue("task_type") == 5 && today.equals(user.getString("signDate"))
                            ? signDays.getJSONObject(user.getIntValue("signDay") - 1).getIntValue("reward")
                            : task.getIntValue("reward");
                }
                counts.put(p.get("task_type"), count + 1);
                addCoin(user, reward, task.getString("task_name"));
                JSONObject data = new JSONObject(true);
                data.put("coin", user.getIntValue("coin"));
                data.put("reward", reward);
                return ok(data, "任务完成，获得" + reward + "金币");
            }
            default:
                return null;
        }
    }

    /**
     * The sign BaseRequest makes: md5 of the sorted non-empty params ("k=v&…") + "&key=" + key,
     * over the params the request class put (the common ones are added after signing; a token
     * is signed when the request class put it itself). A null the app put arrives as "null".
     */
    private boolean signOk(Map<String, String> p) {
        String sign = p.get("sign");
        if (sign == null) {
            return false;
        }
        TreeMap<String, String> signed = new TreeMap<>(p);
        for (String key : UNSIGNED) {
            signed.remove(key);
        }
        if (sign.equalsIgnoreCase(sign(signed))) {
            return true;
        }
        signed.remove("token");
        return sign.equalsIgnoreCase(sign(signed));
    }

    private String sign(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!isEmpty(e.getValue()) && !"null".equals(e.getValue())) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return Stub.md5(sb + "&key=" + config.getString("sign_key"));
    }

    private JSONObject newUser(String phone) {
        JSONObject user = new JSONObject(true);
        user.put("user_id", String.valueOf(nextUserId++));
        user.put("phone", phone);
        user.put("token", "token-" + Stub.md5(phone + random.nextLong()).substring(0, 16));
        user.put("user_name", "用户" + phone.substring(7));
        user.put("coin", 0);
        user.put("wechat_bind", 0);
        user.put("coinRecords", new JSONArray());
        user.put("withdrawals", new JSONArray());
        users.put(phone, user);
        return user;
    }

    /** Daily counters start again on a new day. */
    private void newDay(JSONObject user) {
        String today = LocalDate.now().toString();
        if (!today.equals(user.getString("today"))) {
            user.put("today", today);
            user.put("todayCoin", 0);
            user.put("lotteryCount", 0);
            user.put("taskCounts", new JSONObject());
        }
    }

    private void addCoin(JSONObject user, int coin, String title) {
        user.put("coin", user.getIntValue("coin") + coin);
        user.put("todayCoin", user.getIntValue("todayCoin") + coin);
        JSONObject record = new JSONObject(true);
        record.put("ctime", Instant.now().getEpochSecond());
        record.put("title", title);
        record.put("coin", coin);
        user.getJSONArray("coinRecords").add(0, record);
    }

    private JSONObject userInfo(JSONObject user) {
        newDay(user);
        String today = LocalDate.now().toString();
        String signDate = user.getString("signDate");
        JSONObject info = new JSONObject(true);
        for (String key : new String[]{"token", "user_id", "user_name", "phone", "coin", "todayCoin", "wechat_bind"}) {
            info.put(key, user.get(key));
        }
        info.put("signStatus", today.equals(signDate) ? 1 : 0);
        info.put("signDay", today.equals(signDate) || LocalDate.now().minusDays(1).toString().equals(signDate)
                ? user.getIntValue("signDay") : 0);
        if (user.getIntValue("wechat_bind") == 1) {
            JSONObject wechat = new JSONObject(true);
            wechat.put("nickname", "微信用户" + user.getString("phone").substring(7));
            wechat.put("real_name", user.containsKey("real_name") ? user.getString("real_name") : "");
            wechat.put("avatar", BASE + "/static/avatar.png");
            info.put("wechatInfo", wechat);
        }
        double cashed = 0;
        for (Object o : user.getJSONArray("withdrawals")) {
            if (((JSONObject) o).getIntValue("state") == 2) {
                cashed += ((JSONObject) o).getDoubleValue("money");
            }
        }
        info.put("totalCashed", String.format("%.2f", cashed));
        return info;
    }

    /** page (from 1) of size rows, newest first; coin titles go out URL-encoded. */
    private JSONArray page(JSONArray rows, Map<String, String> p) {
        int size = Stub.intParam(p, "size", 20);
        int from = (Stub.intParam(p, "page", 1) - 1) * size;
        JSONArray list = new JSONArray();
        for (int i = Math.max(from, 0); i < rows.size() && i < from + size; i++) {
            JSONObject row = (JSONObject) rows.getJSONObject(i).clone();
            if (row.containsKey("coin")) {
                row.put("title", encode(row.getString("title")));
            }
            list.add(row);
        }
        return list;
    }

    /**
     * Articles of a channel (channel "1", 头条, and no channel take every channel), newest
     * first: with a cursor, the next ones older than that id; else from offset skip.
     */
    private JSONArray articles(String channel, int cursor, int skip, int size, String exceptId) {
        List<JSONObject> all = new ArrayList<>();
        for (Object o : articleData.getJSONArray("articles")) {
            JSONObject a = (JSONObject) o;
            boolean inChannel = isEmpty(channel) || "1".equals(channel) || "null".equals(channel)
                    || channel.equals(a.getString("channel_id"));
            if (inChannel && (cursor <= 0 || a.getIntValue("id") < cursor) && !a.getString("id").equals(exceptId)) {
                all.add(a);
            }
        }
        all.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
        long now = Instant.now().getEpochSecond();
        int newest = 0;
        for (Object o : articleData.getJSONArray("articles")) {
            newest = Math.max(newest, ((JSONObject) o).getIntValue("id"));
        }
        JSONArray list = new JSONArray();
        for (int i = skip; i < all.size() && list.size() < size; i++) {
            list.add(article(all.get(i), now - (newest - all.get(i).getIntValue("id")) * 37 * 60L));
        }
        return list;
    }

    /** An article as the app reads it: image URLs, time, a page URL and URL-encoded HTML. */
    static JSONObject article(JSONObject a, long time) {
        JSONObject out = new JSONObject(true);
        out.put("id", a.getIntValue("id"));
        out.put("channel_id", a.getString("channel_id"));
        out.put("title", a.getString("title"));
        out.put("source", a.getString("source"));
        out.put("publish_time", Stub.time(time));
        JSONArray images = new JSONArray();
        for (Object image : a.getJSONArray("images")) {
            images.add(BASE + "/static/" + image);
        }
        out.put("images", images);
        if (a.containsKey("url")) {
            out.put("topType", a.getIntValue("topType"));
            out.put("url", BASE + "/static/" + a.getString("url"));
            out.put("description", a.getString("title"));
            return out;
        }
        if (a.containsKey("topType")) {
            out.put("topType", a.getIntValue("topType"));
        }
        JSONArray body = a.getJSONArray("body");
        out.put("description", body.getString(0));
        out.put("url", BASE + "/article/" + a.getIntValue("id") + ".html");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h2>")
                .append(a.getString("title")).append("</h2><p>").append(a.getString("source")).append("</p>");
        for (int i = 0; i < body.size(); i++) {
            html.append("<p>").append(body.getString(i)).append("</p>");
            if (i < images.size()) {
                html.append("<p><img src=\"").append(images.getString(i)).append("\" width=\"100%\"/></p>");
            }
        }
        out.put("content", encode(html.append("</body></html>").toString()));
        return out;
    }

    /** GET /article/ID.html: the article's page. */
    private void articlePage(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().replaceAll("\\D", "");
        for (Object o : articleData.getJSONArray("articles")) {
            if (((JSONObject) o).getString("id").equals(id)) {
                String html = java.net.URLDecoder.decode(article((JSONObject) o, 0).getString("content"), "UTF-8");
                Stub.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Stub.send(ex, 404, "text/plain; charset=utf-8", "no article".getBytes(StandardCharsets.UTF_8));
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject ok(Object data, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        r.put("msg", msg.isEmpty() ? "成功" : msg);
        r.put("data", data);
        return r;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }
}
