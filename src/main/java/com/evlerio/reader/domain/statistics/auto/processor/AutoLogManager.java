/*
 * Records automatic analytics events for the reader: view exposures, clicks, selection toggles and
 * key presses. Each event is built from a View (through AutoLogViewExtractor) or from plain
 * strings. Views carry JSON extra info and a layout id in tags that the addExtraInfo methods write
 * and onView reads back. Every event goes through onEvent, which on a background queue adds
 * reading context and the early-access group and stores it in one shared collection. Activity
 * pause uploads that collection through StatManager, and resume clears it. startup must run first,
 * since get only returns the instance that startup stores.
 */
package com.evlerio.reader.domain.statistics.auto.processor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.epub.EpubSinglePageDrawable;
import com.evlerio.reader.domain.document.sbk.SbkSinglePageDrawable;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogClickEvent;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogClickEventBuilder;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogEvent;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogEventCollection;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogViewEvent;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogViewEventWrapper;
import com.evlerio.reader.domain.statistics.auto.extractor.data.AutoLogDataExtractor;
import com.evlerio.reader.domain.statistics.auto.extractor.view.AutoLogViewExtractor;
import com.evlerio.reader.domain.statistics.auto.hook.HookAccessibilityDelegate;
import com.evlerio.reader.domain.statistics.dailystats.StatManager;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AutoLogManager implements Singleton,
        AutoLogProcessor,
        ActivityLifecycleMonitor {
    /**
     * Filled only by startup(); get() reads from it.
     */
    private static final SingletonWrapper<AutoLogManager> sWrapper = new SingletonWrapper<>();

    private final AutoLogDataExtractor mInfoExtractor;
    private final ManagedContextBase mManagedContext;
    /**
     * Shared by the runnables that onEvent, onActivityPaused and onActivityResumed post under this
     * class's name; it is not touched directly from the caller's thread.
     */
    private final AutoLogEventCollection mAutoLogEventCollection = new AutoLogEventCollection();
    private AutoLogEventAppender mAppender;

    public AutoLogManager(ManagedContextBase managedContext) {
        mManagedContext = managedContext;
        // The hook delegate factory receives this manager, so views hooked through the appender
        // can report back into it.
        mAppender = new AutoLogEventAppenderImpl(new HookAccessibilityDelegate.Factory(this));
        mInfoExtractor = new AutoLogDataExtractor();
    }

    /**
     * Registering as a lifecycle monitor is what makes pause and resume upload and clear the
     * collected events; without it events only accumulate.
     */
    public static void startup(ManagedContextBase context) {
        AutoLogManager manager = new AutoLogManager(context);
        sWrapper.set(manager);
        DkApp.get().addActivityLifecycleMonitor(manager);
    }

    public static AutoLogManager get() {
        return sWrapper.get();
    }

    /**
     * An empty key or value is ignored. Otherwise the pair is merged into the JSON string kept
     * under the extra-info tag, overwriting a key of the same name: tag {"a":"1"} plus ("b","2")
     * gives {"a":"1","b":"2"}. Any failure is swallowed and the tag keeps its old value.
     */
    public void addExtraInfoToView(@NonNull String key, @NonNull String value, @NonNull View v) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONObject info = getCurrentExtraInfo(v);
            info.put(key, value);
            v.setTag(R.id.tag_auto_log__extra_info, info.toString());
        } catch (Throwable ignore) {

        }
    }

    /**
     * The extractor turns data into JSON text, which is merged with the view's current tag JSON.
     * Because current is passed second, existing tag keys win: extracted {"x":"1"} and tag
     * {"x":"0"} store {"x":"0"}. Empty extraction leaves the tag alone, and text that is not a
     * JSON object throws and is swallowed.
     */
    public void addExtraInfoToView(@NonNull Object data, @NonNull View v) {
        try {
            String info = extractInfo(data);
            if (!TextUtils.isEmpty(info)) {
                JSONObject extra = new JSONObject(info);
                JSONObject current = getCurrentExtraInfo(v);
                v.setTag(R.id.tag_auto_log__extra_info, JsonUtil.merge(extra, current).toString());
            }
        } catch (Throwable ignore) {

        }

    }

    public void addExtraInfoToViewWithId(@NonNull String inPageId, @NonNull Object data, @NonNull View v) {
        // The layout id is set before the extra info so that a later onView(View) finds it and
        // uses it as the event's layout.
        v.setTag(R.id.tag_auto_log__layout_id, inPageId);
        addExtraInfoToView(data, v);
    }

    public void addPositionInfoToItemView(int position, View v) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.tag_auto_log__item_index, position + "");
    }

    /**
     * This always returns a new object, and callers must write it back to the tag to keep changes.
     * A missing or empty tag, a non-String tag (ClassCastException) or unparsable JSON all give an
     * empty object.
     */
    private JSONObject getCurrentExtraInfo(@NonNull View v) {
        if (v == null) {
            return new JSONObject();
        }
        try {
            String extra = (String) v.getTag(R.id.tag_auto_log__extra_info);
            if (TextUtils.isEmpty(extra)) {
                return new JSONObject();
            } else {
                return new JSONObject(extra);
            }
        } catch (Throwable ignore) {

        }
        return new JSONObject();
    }

    private String extractInfo(@NonNull Object data) {
        return mInfoExtractor.extract(data);
    }

    public void onView(@NonNull Controller controller) {
        // A missing controller or content view logs nothing.
        if (controller == null || controller.getContentView() == null) {
            return;
        }
        onView(controller.getContentView());
    }

    public void onView(@NonNull View v) {
        onView(v, new HashMap<>());
    }

    public void onView(@NonNull View v, String key, String value) {
        HashMap<String, String> additionalInfo = new HashMap<>();
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            additionalInfo.put(key, value);
        }
        onView(v, additionalInfo);
    }

    /**
     * The layout id comes from the view's own tag first, then from the first direct child that has
     * one. That child's id is copied onto the view, so the next call finds it directly. Only one
     * level of children is searched. With no id found, "" is passed on and the layout from the
     * extractor stays. Exceptions are dropped, so no event is sent.
     */
    public void onView(@NonNull View v, @NonNull HashMap<String, String> additionalInfo) {
        if (v == null) {
            return;
        }
        try {
            String inPageId = (String) v.getTag(R.id.tag_auto_log__layout_id);
            if (!TextUtils.isEmpty(inPageId)) {
                onView(v, inPageId, additionalInfo);
                return;
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    inPageId = (String) vg.getChildAt(i).getTag(R.id.tag_auto_log__layout_id);
                    if (!TextUtils.isEmpty(inPageId)) {
                        vg.setTag(R.id.tag_auto_log__layout_id, inPageId);
                        onView(v, inPageId, additionalInfo);
                        return;
                    }
                }
                onView(v, "", additionalInfo);
            } else {
                onView(v, "", additionalInfo);
            }
        } catch (Throwable ignore) {
        }

    }

    /**
     * This builds a click event that holds only the layout and extra info, wrapped as a view
     * event; no View is involved.
     */
    public void onView(@NonNull String phtView, HashMap<String, String>  additionalInfo) {
        this.onEvent(new AutoLogViewEventWrapper(new AutoLogClickEventBuilder()
                .layout(phtView)
                .extraInfo(JsonUtil.fromHashMap(additionalInfo).toString()).build()));
    }

    /**
     * The event's fields come from the view extractor, and a non-empty phtView replaces its
     * layout. The extra info is the view's tag JSON plus every additionalInfo pair whose key and
     * value are both non-empty; these override tag keys of the same name. A null map throws inside
     * the try, and no event is sent.
     */
    public void onView(@NonNull View v, @NonNull String phtView, HashMap<String, String> additionalInfo) {
        AutoLogViewExtractor viewExtractor = new AutoLogViewExtractor();
        AutoLogClickEventBuilder clickEventBuilder = new AutoLogClickEventBuilder(viewExtractor.createEventFromView(v));
        if (!TextUtils.isEmpty(phtView)) {
            clickEventBuilder.layout(phtView);
        }
        AutoLogClickEvent event = clickEventBuilder.build();
        JSONObject extraInfo = getCurrentExtraInfo(v);
        try {
            for (String key : additionalInfo.keySet()) {
                String value = additionalInfo.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                    extraInfo.put(key, value);
            }
            event.appendExtraInfo(extraInfo.toString());
            onEvent(new AutoLogViewEventWrapper(event));
        } catch (Throwable ignore) {
        }
    }

    public void onView(@NonNull String phtView) {
        // An empty name sends nothing.
        if (!TextUtils.isEmpty(phtView))
            onEvent(new AutoLogViewEvent(phtView));
    }

    public void onViewWithId(@NonNull String id, Map<String, String> additionalInfo) {
        if (!TextUtils.isEmpty(id)) {
            // The layout is null and the id field carries the identifier. The map is copied into a
            // HashMap because fromHashMap only accepts that type.
            AutoLogViewEvent vEvent = new AutoLogViewEvent(null, JsonUtil.fromHashMap(new HashMap<>(additionalInfo)).toString());
            vEvent.id(id);
            onEvent(vEvent);
        }
    }

    public void onView(@NonNull String phtView, @NonNull String id) {
        onEvent(new AutoLogViewEvent(phtView, id));
    }

    public void onClick(@NonNull String phtView) {
        // phtView becomes the event id, not its layout.
        onEvent(new AutoLogClickEventBuilder().id(phtView).build());
    }

    public void onClick(@NonNull String phtView, @NonNull HashMap<String, String> additionalInfo) {
        onEvent(new AutoLogClickEventBuilder().id(phtView).extraInfo(JsonUtil.fromHashMap(additionalInfo).toString()).build());
    }

    public void onClick(@NonNull Object data, @NonNull String op) {
        try {
            // The extracted text must parse as a JSON object; "op" is then added to it. Otherwise
            // the exception is swallowed and nothing is logged.
            JSONObject extra = new JSONObject(extractInfo(data));
            extra.put("op", op);
            onEvent(new AutoLogClickEventBuilder()
                    .extraInfo(extra.toString()).build());
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onClick(View v) {
        AutoLogClickEvent event = new AutoLogViewExtractor().createEventFromView(v);
        // Events for which the extractor found nothing are dropped.
        if (!event.isEmpty())
            onEvent(event);
    }

    public void onChecked(View v) {
        try {
            AutoLogClickEvent event = new AutoLogViewExtractor().createEventFromView(v);
            JSONObject op = new JSONObject();
            // The selection state is read with isSelected() at the time of the call: "s" when
            // selected, "us" otherwise. Unlike onClick(View), an empty extracted event is still
            // sent.
            op.put("op", v.isSelected() ? "s" : "us");
            event.appendExtraInfo(op.toString());
            onEvent(event);
        } catch (Throwable e) {
        }
    }

    public void onKeyEvent(EditText et, String keyCode) {
        JSONObject extra = getCurrentExtraInfo(et);
        try {
            extra.put("ke", keyCode);
            // The id is the resource entry name of the field's id. A field without a resource id
            // throws Resources.NotFoundException, and nothing is logged.
            String id = et.getResources().getResourceEntryName(et.getId());
            onEvent(new AutoLogClickEventBuilder()
                    .id(id)
                    .text(et.getText().toString())
                    .extraInfo(extra.toString())
                    .build());
        } catch (Throwable e) {
        }
    }

    /**
     * The work runs on the PooledThread queue named after this class, so callers never block. When
     * the managed context has a ReadingFeature, the event gains "ci" (chapter index, only for EPUB
     * or SBK single-page drawables), "bi" (book uuid) and "type" from BookTypeUtils. The
     * early-access group is added only when the event has none. Because addEvent is the last step,
     * any exception on the way drops the event.
     */
    public void onEvent(AutoLogEvent event) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    ReadingFeature readingFeature = mManagedContext.queryFeature(ReadingFeature.class);
                    if (readingFeature != null) {
                        JSONObject extra = new JSONObject();
                        PageDrawable pageDrawable = readingFeature.getCurrentPage().getPageDrawable();
                        if (pageDrawable instanceof EpubSinglePageDrawable) {
                            extra.putOpt("ci", ((EpubSinglePageDrawable) pageDrawable).getChapterIndex());
                        } else if (pageDrawable instanceof SbkSinglePageDrawable) {
                            extra.putOpt("ci", ((SbkSinglePageDrawable) pageDrawable).getChapterIndex());
                        }
                        extra.put("bi", readingFeature.getReadingBook().getBookUuid());
                        extra.put("type", BookTypeUtils.getBookTypeForStat(readingFeature.getReadingBook()));
                        event.appendExtraInfo(extra.toString());
                    }
                    if (!event.hasEarlyAccessInfo()) {
                        event.appendEarlyAccessInfo(DkEarlyAccessManager.get().getEarlyAccessGroup());
                    }
                    mAutoLogEventCollection.addEvent(event);
                } catch (Throwable t) {

                }
            }
        }, getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * The collection's string form is handed to StatManager from the same named queue that onEvent
     * uses to add events.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                StatManager.get().onAutoLogUpload(mAutoLogEventCollection.toString());
            }
        }, getClass().getName());
    }

    /**
     * Clearing is posted to the same queue. Each upload on pause therefore covers the events added
     * since the last resume.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                mAutoLogEventCollection.clear();
            }
        }, getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public AutoLogEventAppender getAppender() {
        return mAppender;
    }
}
