package com.lannonor.kandian;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Properties;

/**
 * Starts the stand-in servers of stubs/server (the app's server and the outside APIs) once per
 * JVM, and reads the app server's state the way a person would look at their phone or account.
 * Robolectric loads this class once per sandbox, so the started servers are kept in the system
 * properties, which every sandbox shares; the state is read only through java.util types.
 */
public final class TestServers {

    public static final String TEST_PHONE = "13800000000";
    private static final String KEY = "kandian.stub.servers";

    private TestServers() {
    }

    public static void start() {
        Properties props = System.getProperties();
        // Properties is a Hashtable, so its own monitor guards the check and the put together, and
        // startAll runs once per JVM even when two sandboxes call this at once.
        synchronized (props) {
            if (props.get(KEY) == null) {
                try {
                    // Whatever startAll returns is kept as the shared state; state() casts it back
                    // to a Map, so it must hold only java.util types that every sandbox's class
                    // loader can see.
                    props.put(KEY, stubserver.Stub.startAll());
                } catch (Exception e) {
                    // A failed start stores nothing, so the next call tries again.
                    throw new IllegalStateException("stand-in servers did not start", e);
                }
            }
        }
    }

    /** The last SMS code the server sent to this phone, or null. */
    public static String smsCode(String phone) {
        Map<String, Object> state = state();
        // Reads take the state map's own monitor, the same one user and setToken hold.
        synchronized (state) {
            return (String) ((Map<?, ?>) state.get("sms")).get(phone);
        }
    }

    /**
     * A copy of the server's user with this phone, or null: user_id, phone, token, user_name,
     * coin, todayCoin, signDay, signDate, wechat_bind, real_name, lotteryCount, taskCounts
     * (task_type → count today), coinRecords and withdrawals (newest first).
     */
    public static JSONObject user(String phone) {
        Map<String, Object> state = state();
        synchronized (state) {
            Object user = ((Map<?, ?>) state.get("users")).get(phone);
            // The JSON round trip gives a detached copy: later server changes don't show in it,
            // and edits to it never reach the server.
            return user == null ? null : JSON.parseObject(JSON.toJSONString(user));
        }
    }

    /** Gives the user with this phone a new token on the server, as when the old one expires; answers the old one. */
    @SuppressWarnings("unchecked")
    public static String setToken(String phone, String token) {
        Map<String, Object> state = state();
        synchronized (state) {
            // A phone with no user throws NullPointerException. Map.put answers the previous
            // token, or null if there was none.
            return (String) ((Map<String, Object>) ((Map<?, ?>) state.get("users")).get(phone)).put("token", token);
        }
    }

    /** coin, todayCoin, signDay, lotteryCount… of the user with this phone. */
    public static int userInt(String phone, String key) {
        // A phone with no user throws NullPointerException. A missing key reads as 0.
        return user(phone).getIntValue(key);
    }

    /** How many times today the user did the task of this type. */
    public static int taskCount(String phone, int taskType) {
        JSONObject counts = user(phone).getJSONObject("taskCounts");
        // JSON keys are strings, so the task type is looked up as text. A user with no taskCounts
        // counts 0.
        return counts == null ? 0 : counts.getIntValue(String.valueOf(taskType));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        // Starting here lets any read work without an earlier call to start.
        start();
        return (Map<String, Object>) System.getProperties().get(KEY);
    }

    /** Runs the servers on their own until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in servers up on 127.0.0.1:80, 443, 808, 8080");
        // Joining its own thread never returns, so the JVM and the servers stay up until the
        // process is killed.
        Thread.currentThread().join();
    }
}
