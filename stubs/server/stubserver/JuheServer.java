// Replacement (not the real service) for the juhe APIs the app calls: http://v.juhe.cn (jokes,
// dreams, history today, calendar) and http://web.juhe.cn:8080 (horoscopes), answering from the
// data files in stubs/server/data in juhe's {"error_code":0,"reason":…,"result":…} shape. Any
// other path on port 80 is a page of stubs/server/static (www.company.example).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JuheServer implements HttpHandler {

    private static final long START = Instant.now().getEpochSecond();
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAYS_TEN = {"初", "十", "廿", "三"};
    private static final String NUMS = "一二三四五六七八九十";

    private final JSONArray jokes = Stub.array("jokes.json");
    private final JSONArray dreams = Stub.array("dreams.json");
    private final JSONArray events = Stub.array("history.json");
    private final JSONObject calendar = Stub.object("calendar.json");
    private final JSONArray lunar = Stub.array("lunar.json");
    private final JSONObject horoscope = Stub.object("horoscope.json");
    private final HttpHandler files = Stub.files();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // A test's own switch: paths under the system property stubserver.down answer 503.
        if (ex.getRequestURI().getPath().startsWith(System.getProperty("stubserver.down", "-"))) {
            Stub.send(ex, 503, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        Map<String, String> p = Stub.params(ex);
        JSONObject reply = new JSONObject(true);
        reply.put("reason", "success");
        switch (ex.getRequestURI().getPath()) {
            case "/joke/content/list.php":
                reply.put("result", jokes(p));
                break;
            case "/dream/query":
                reply.put("result", dreams(p));
                break;
            case "/todayOnhistory/queryEvent.php":
                reply.put("result", history(p));
                break;
            case "/calendar/day":
                reply.put("result", calendar(p));
                break;
            case "/constellation/getAll":
                reply = constellation(p);
                break;
            default:
                files.handle(ex);
                return;
        }
        if (!reply.containsKey("error_code")) {
            reply.put("error_code", 0);
        }
        Stub.json(ex, reply);
    }

    /** Text jokes, newest first, older than time (sort=desc) or newer (asc), paged. */
    private JSONObject jokes(Map<String, String> p) {
        long time = Stub.intParam(p, "time", (int) START + 1);
        boolean asc = "asc".equals(p.get("sort"));
        List<JSONObject> rows = new ArrayList<>();
        int n = 0;
        for (Object o : jokes) {
            JSONObject joke = (JSONObject) o;
            if (joke.containsKey("image") || joke.containsKey("video")) {
                continue;
            }
            // Times are made up from this process's start, unlike the real service, which dates
            // its own jokes. The nth text joke is dated START-600-7200n seconds, so n=0 is ten
            // minutes ago and n=3 is six hours ten minutes ago.
            long unixtime = START - 600 - 7200L * n++;
            if (asc ? unixtime > time : unixtime < time) {
                JSONObject row = new JSONObject(true);
                row.put("content", joke.getString("text"));
                row.put("updatetime", Stub.time(unixtime));
                rows.add(row);
            }
        }
        int size = Stub.intParam(p, "pagesize", 20);
        int from = (Stub.intParam(p, "page", 1) - 1) * size;
        JSONObject result = new JSONObject();
        result.put("data", rows.subList(Math.min(Math.max(from, 0), rows.size()), Math.min(Math.max(from + size, 0), rows.size())));
        return result;
    }

    /** Dreams whose word is in the query (or the query in the word). */
    private JSONArray dreams(Map<String, String> p) {
        String q = p.containsKey("q") ? p.get("q").trim() : "";
        JSONArray result = new JSONArray();
        for (int i = 0; i < dreams.size() && !q.isEmpty(); i++) {
            JSONObject dream = dreams.getJSONObject(i);
            String title = dream.getString("title");
            if (title.contains(q) || q.contains(title)) {
                JSONObject row = new JSONObject(true);
                row.put("id", Stub.md5(title).substring(0, 16));
                row.put("title", title);
                row.put("des", dream.getString("des"));
                if ("1".equals(p.get("full"))) {
                    row.put("list", dream.getJSONArray("list"));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** Events of the day date=M/D (today by default); a day without one gets the nearest days'. */
    private JSONArray history(Map<String, String> p) {
        LocalDate day = LocalDate.now();
        if (p.containsKey("date") && p.get("date").matches("\\d{1,2}/\\d{1,2}")) {
            String[] md = p.get("date").split("/");
            day = LocalDate.of(2000, Integer.parseInt(md[0]), Integer.parseInt(md[1]));
        }
        final int target = day.withYear(2000).getDayOfYear();
        List<JSONObject> list = new ArrayList<>();
        for (Object o : events) {
            list.add((JSONObject) o);
        }
        list.sort((a, b) -> distance(a, target) - distance(b, target));
        int nearest = list.isEmpty() ? 0 : distance(list.get(0), target);
        JSONArray result = new JSONArray();
        for (JSONObject event : list) {
            if (result.size() >= 8 || (nearest == 0 && distance(event, target) > 0)) {
                break;
            }
            LocalDate date = LocalDate.parse(event.getString("date"));
            JSONObject row = new JSONObject(true);
            row.put("day", date.getMonthValue() + "/" + date.getDayOfMonth());
            row.put("date", date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日");
            row.put("title", event.getString("title"));
            result.add(row);
        }
        return result;
    }

    private static int distance(JSONObject event, int target) {
        int d = Math.abs(LocalDate.parse(event.getString("date")).withYear(2000).getDayOfYear() - target);
        return Math.min(d, 366 - d);
    }

    /** The day date=yyyy-M-d (today by default): week day, lunar date, year, holiday, 宜/忌. */
    private JSONObject calendar(Map<String, String> p) {
        LocalDate day = LocalDate.now();
        if (p.containsKey("date") && p.get("date").matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            day = LocalDate.parse(p.get("date"), DateTimeFormatter.ofPattern("yyyy-M-d"));
        }
        JSONArray ln = lunarOf(day);
        int year = ln.getIntValue(1);
        int month = ln.getIntValue(2);
        int date = ln.getIntValue(4);
        String lunarText = (ln.getIntValue(3) == 1 ? "闰" : "") + MONTHS[month - 1] + "月" + dayName(date);
        String holiday = calendar.getJSONObject("holidays").getString(day.getMonthValue() + "-" + day.getDayOfMonth());
        if (ln.getIntValue(3) == 0 && calendar.getJSONObject("lunar_holidays").containsKey(month + "-" + date)) {
            holiday = calendar.getJSONObject("lunar_holidays").getString(month + "-" + date);
        }
        if (lunarOf(day.plusDays(1)).getIntValue(4) == 1 && lunarOf(day.plusDays(1)).getIntValue(2) == 1
                && lunarOf(day.plusDays(1)).getIntValue(3) == 0) {
            holiday = "除夕";
        }
        JSONArray suit = calendar.getJSONArray("suit");
        JSONArray avoid = calendar.getJSONArray("avoid");
        JSONObject data = new JSONObject(true);
        data.put("date", day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
        data.put("weekday", "星期" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1));
        data.put("lunarYear", "" + STEMS.charAt(Math.floorMod(year - 4, 10)) + BRANCHES.charAt(Math.floorMod(year - 4, 12)) + "年");
        data.put("animalsYear", String.valueOf(ANIMALS.charAt(Math.floorMod(year - 4, 12))));
        data.put("lunar", lunarText);
        data.put("holiday", holiday == null ? "" : holiday);
        data.put("desc", holiday == null ? "" : "今天是" + holiday);
        // 宜 and 忌 are one entry each, picked from calendar.json by a hash of the date rather than
        // read from an almanac.
        data.put("suit", suit.getString(Stub.pick(day.toString(), suit.size())));
        data.put("avoid", avoid.getString(Stub.pick(day + "avoid", avoid.size())));
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    /** [start, lunar year, month, leap, day] from the table of lunar month starts. */
    private JSONArray lunarOf(LocalDate day) {
        JSONArray found = lunar.getJSONArray(0);
        for (int i = 0; i < lunar.size(); i++) {
            if (!LocalDate.parse(lunar.getJSONArray(i).getString(0)).isAfter(day)) {
                found = lunar.getJSONArray(i);
            }
        }
        JSONArray out = (JSONArray) found.clone();
        out.add((int) ChronoUnit.DAYS.between(LocalDate.parse(found.getString(0)), day) + 1);
        return out;
    }

    private static String dayName(int day) {
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAYS_TEN[day / 10] + NUMS.charAt(day % 10 - 1);
    }

    /** Horoscope of consName for type today/tomorrow/week/month/year. */
    private JSONObject constellation(Map<String, String> p) {
        JSONObject sign = null;
        for (Object o : horoscope.getJSONArray("signs")) {
            if (((JSONObject) o).getString("name").equals(p.get("consName"))) {
                sign = (JSONObject) o;
            }
        }
        String type = String.valueOf(p.get("type"));
        JSONObject r = new JSONObject(true);
        if (sign == null || !type.matches("today|tomorrow|week|month|year")) {
            r.put("reason", sign == null ? "星座名称错误" : "查询类型错误");
            r.put("error_code", 205902);
            return r;
        }
        String name = sign.getString("name");
        LocalDate day = LocalDate.now().plusDays("tomorrow".equals(type) ? 1 : 0);
        r.put("name", name);
        if (type.equals("today") || type.equals("tomorrow")) {
            String key = name + day;
            r.put("date", Integer.parseInt(day.toString().replace("-", "")));
            for (String index : new String[]{"all", "health", "love", "money", "work"}) {
                // Scores are not real readings. A hash of sign, day and index picks 0..38, so each
                // score is 60..98 and repeats for the same sign and day.
                r.put(index, String.valueOf(60 + Stub.pick(key + index, 39)));
            }
            JSONArray colors = sign.getJSONArray("color");
            r.put("color", colors.getString(Stub.pick(key + "color", colors.size())));
            r.put("number", 1 + Stub.pick(key + "number", 9));
            r.put("QFriend", sign.getJSONArray("friends").getString(Stub.pick(key + "friend", sign.getJSONArray("friends").size())));
            r.put("summary", pool(horoscope.getJSONArray("summary"), key));
        } else if (type.equals("week")) {
            LocalDate monday = day.minusDays(day.getDayOfWeek().getValue() - 1);
            LocalDate sunday = monday.plusDays(6);
            r.put("date", monday.getYear() + "年" + two(monday.getMonthValue()) + "月" + two(monday.getDayOfMonth()) + "日-"
                    + sunday.getYear() + "年" + two(sunday.getMonthValue()) + "月" + two(sunday.getDayOfMonth()) + "日");
            fill(r, horoscope.getJSONObject("week"), name + monday);
        } else if (type.equals("month")) {
            r.put("date", day.getYear() + "年" + two(day.getMonthValue()) + "月");
            r.put("month", day.getMonthValue());
            fill(r, horoscope.getJSONObject("month"), name + day.getYear() + day.getMonthValue());
        } else {
            r.put("date", day.getYear() + "年");
            r.put("year", day.getYear());
            JSONObject year = horoscope.getJSONObject("year");
            JSONArray mima = year.getJSONArray("mima");
            r.put("mima", mima.getJSONObject(Stub.pick(name + day.getYear(), mima.size())));
            for (String part : new String[]{"career", "love", "health", "finance"}) {
                JSONArray list = new JSONArray();
                list.add(pool(year.getJSONArray(part), name + day.getYear() + part));
                r.put(part, list);
            }
        }
        r.put("error_code", 0);
        return r;
    }

    private static void fill(JSONObject r, JSONObject pools, String key) {
        for (String part : pools.keySet()) {
            r.put(part, pool(pools.getJSONArray(part), key + part));
        }
    }

    private static String pool(JSONArray texts, String key) {
        return texts.getString(Stub.pick(key, texts.size()));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
