// Replacement (not the real service) for the two https APIs the app calls, both on port 443:
// https://api.apiopen.top/getJoke (paged text, image and video jokes) and
// https://recipes.example/api/v1/recipe/ (recipe list paged by "next", and /recipe/<id>),
// answering from the data files in stubs/server/data.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

public class OpenApiServer implements HttpHandler {

    private static final String RECIPES = "https://recipes.example/api/v1/recipe/";
    private static final int RECIPE_PAGE = 10;
    private static final long START = Instant.now().getEpochSecond();

    private final JSONArray jokes = Stub.array("jokes.json");
    private final JSONArray recipes = Stub.array("recipes.json");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = Stub.params(ex);
        if (path.startsWith(System.getProperty("stubserver.down", "-"))) {
            // A test's own switch (see JuheServer): the service is down.
            Stub.send(ex, 503, "text/plain; charset=utf-8", new byte[0]);
        } else if (path.equals("/getJoke")) {
            Stub.json(ex, jokes(p));
        } else if (path.equals("/api/v1/recipe/") || path.equals("/api/v1/recipe")) {
            Stub.json(ex, recipeList(Stub.intParam(p, "page", 1)));
        } else if (path.startsWith("/api/v1/recipe/") && recipe(path.substring(15).replace("/", "")) != null) {
            Stub.json(ex, detail(recipe(path.substring(15).replace("/", ""))));
        } else {
            Stub.send(ex, 404, "application/json; charset=utf-8", "{\"detail\":\"Not found.\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** page (from 1) of count jokes, newest first; type text, image or video. */
    private JSONObject jokes(Map<String, String> p) {
        int count = Stub.intParam(p, "count", 10);
        int from = (Stub.intParam(p, "page", 1) - 1) * count;
        JSONArray result = new JSONArray();
        for (int i = Math.max(from, 0); i < jokes.size() && i < from + count; i++) {
            JSONObject joke = jokes.getJSONObject(i);
            String type = joke.containsKey("video") ? "video" : joke.containsKey("image") ? "image" : "text";
            JSONObject row = new JSONObject(true);
            row.put("type", type);
            row.put("text", joke.getString("text"));
            row.put("images", type.equals("image") ? "https://api.apiopen.top/static/" + joke.getString("image") : "");
            row.put("top_comments_content", joke.containsKey("comment") ? joke.getString("comment") : "");
            // passtime is made up from this process's start. Joke i is dated START-300-5400i
            // seconds: five minutes ago, then 90 minutes older for each next joke.
            row.put("passtime", Stub.time(START - 300 - 5400L * i));
            result.add(row);
        }
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        r.put("message", "成功!");
        r.put("result", result);
        return r;
    }

    private JSONObject recipeList(int page) {
        JSONArray results = new JSONArray();
        for (int i = Math.max(page - 1, 0) * RECIPE_PAGE; i < recipes.size() && results.size() < RECIPE_PAGE; i++) {
            JSONObject recipe = recipes.getJSONObject(i);
            JSONObject row = new JSONObject(true);
            row.put("recipeId", recipe.getString("id"));
            row.put("title", recipe.getString("title"));
            row.put("gredient", recipe.getString("gredient"));
            row.put("cover", image(recipe));
            row.put("message", recipe.getString("message"));
            results.add(row);
        }
        JSONObject r = new JSONObject(true);
        r.put("next", page * RECIPE_PAGE < recipes.size() ? RECIPES + "?page=" + (page + 1) : null);
        r.put("results", results);
        return r;
    }

    private JSONObject recipe(String id) {
        for (Object o : recipes) {
            if (((JSONObject) o).getString("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject detail(JSONObject recipe) {
        JSONObject r = new JSONObject(true);
        r.put("recipeId", recipe.getString("id"));
        r.put("title", recipe.getString("title"));
        r.put("img", image(recipe));
        r.put("gredient", recipe.getString("gredient"));
        r.put("message", recipe.getString("message"));
        JSONObject info = new JSONObject(true);
        for (String key : new String[]{"method", "flavour", "degree", "time"}) {
            info.put(key, recipe.getString(key));
        }
        r.put("info", new JSONArray().fluentAdd(info));
        JSONArray material = new JSONArray();
        for (Object o : recipe.getJSONArray("material")) {
            JSONObject m = new JSONObject(true);
            m.put("name", ((JSONArray) o).getString(0));
            m.put("num", ((JSONArray) o).getString(1));
            material.add(m);
        }
        r.put("material", material);
        JSONArray steps = new JSONArray();
        JSONArray words = recipe.getJSONArray("steps");
        for (int i = 0; i < words.size(); i++) {
            JSONObject step = new JSONObject(true);
            step.put("step", (i + 1) + ". " + words.getString(i));
            step.put("img", i == words.size() - 1 ? image(recipe) : "");
            steps.add(step);
        }
        r.put("step_word", steps);
        return r;
    }

    private static String image(JSONObject recipe) {
        // Every recipe gets one of six shared pictures, food_1..food_6 by id mod 6, not a picture
        // of its own.
        return "https://recipes.example/static/food_" + (recipe.getIntValue("id") % 6 + 1) + ".png";
    }
}
