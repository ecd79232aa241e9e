/*
 * Routes three editor show-state events (pause, resume and shutdown) to the matching lifecycle
 * method of the AudioGalleryToolPanel passed in as the reference. Only the synchrony map gets
 * entries. The main-thread and worker-thread maps stay empty, and the init call does nothing. All
 * four values are static, so every accessor instance shares them.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $AudioGalleryToolPanel_EventAccessor implements EventAccessorInterface {
    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map itself rather than a copy, so any change a caller makes to it is
        // seen by every instance.
        return synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @Override
    @NonNull
    public Call getInitCall() {
        return initCall;
    }

    /**
     * Initialised inline so the static block can fill it. The two final maps below are each
     * assigned exactly once inside that block.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // Add synchrony calls -----------------------------------------------------------------
        synchronyCalls.put("EditorShowState.PAUSE", (caller, reference, isRevert) -> {
            // The reference is cast without a check, so a reference of any other type throws
            // ClassCastException. The isRevert flag is ignored by all three entries.
            AudioGalleryToolPanel object = (AudioGalleryToolPanel) reference;
            object.onAppPause();
        });
        synchronyCalls.put("EditorShowState.RESUME", (caller, reference, isRevert) -> {
            AudioGalleryToolPanel object = (AudioGalleryToolPanel) reference;
            object.onAppResume();
        });
        synchronyCalls.put("EditorShowState.SHUTDOWN", (caller, reference, isRevert) -> {
            AudioGalleryToolPanel object = (AudioGalleryToolPanel) reference;
            object.onAppStop();
        });
        // Both thread maps are left empty, so this panel reacts only through the three synchrony
        // entries above.
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();

        // Add init call -----------------------------------------------------------------------
        initCall = (caller, reference, isRevert) -> {
        };
    }
}
