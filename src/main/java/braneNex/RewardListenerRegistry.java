/*
 * Process-wide singleton that keeps reward-video listeners by string key, so one part of the code
 * can register a listener and another can fetch or remove it later. Each map access locks the map
 * itself.
 */
package braneNex;

import com.tencent.ep.shanhuad.adpublic.adbuilder.RewardVideo;

import java.util.HashMap;
import java.util.Map;

public class RewardListenerRegistry {
    private static RewardListenerRegistry instance;
    private Map<String, RewardVideo.RVListener> listeners = new HashMap<>();

    private RewardListenerRegistry() {
    }

    public static synchronized RewardListenerRegistry getInstance() {
        if (instance == null) {
            instance = new RewardListenerRegistry();
        }
        return instance;
    }

    public RewardVideo.RVListener getListener(String key) {
        synchronized (listeners) {
            if (key == null)
                return null;
            return listeners.get(key);
        }
    }

    public void removeListener(String key) {
        synchronized (listeners) {
            if (key != null)
                listeners.remove(key);
        }
    }

    public void addListener(String key, RewardVideo.RVListener listener) {
        synchronized (listeners) {
            // Null listeners are not stored, and a repeated key replaces the earlier listener.
            if (listener != null) {
                listeners.put(key, listener);
            }
        }
    }
}
