/*
 * Keeps a lazily created MutableLiveData for each composed key in a map guarded by the instance
 * lock. subscribe and postEvent reach the same entry for the same key and name, so observers get
 * whatever is posted there. After clear drops an entry, the next subscribe or post creates a new
 * one, which earlier observers do not see.
 */
package com.valnotro.cloudlib.event;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件总线：每个 key+eventName 对应一个 MutableLiveData。
 * postEvent 可在任意线程调用（JS 回调不在主线程），值总是在主线程用 setValue 发出，连续的事件不会丢失。
 */
public class LiveBus {

    /**
     * volatile lets the double-checked lock in getDefault publish a fully built instance.
     */
    private static volatile LiveBus instance;

    private final Map<String, MutableLiveData<Object>> bus = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LiveBus() {
    }

    public static LiveBus getDefault() {
        if (instance == null) {
            synchronized (LiveBus.class) {
                if (instance == null) {
                    instance = new LiveBus();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> MutableLiveData<T> subscribe(Object key, String eventName, Class<T> type) {
        // The double cast lets one untyped map serve every type; type is never checked, so a
        // mismatch shows up only where an observer uses the value.
        return (MutableLiveData<T>) (MutableLiveData<?>) getLiveData(eventKey(key, eventName));
    }

    public void postEvent(Object key, String eventName, final Object value) {
        final MutableLiveData<Object> liveData = getLiveData(eventKey(key, eventName));
        // setValue must run on the main thread. Off it, each value gets its own posted Runnable,
        // instead of going through postValue, which keeps only the latest pending value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.setValue(value);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    liveData.setValue(value);
                }
            });
        }
    }

    public synchronized void clear(Object eventKey) {
        // Takes the composed key (key plus event name), as eventKey builds it.
        bus.remove(String.valueOf(eventKey));
    }

    private synchronized MutableLiveData<Object> getLiveData(String eventKey) {
        MutableLiveData<Object> liveData = bus.get(eventKey);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            bus.put(eventKey, liveData);
        }
        return liveData;
    }

    private static String eventKey(Object key, String eventName) {
        // For example, key 5 and name "done" give "5done"; a null or empty name gives just "5".
        return TextUtils.isEmpty(eventName) ? String.valueOf(key) : key + eventName;
    }
}
