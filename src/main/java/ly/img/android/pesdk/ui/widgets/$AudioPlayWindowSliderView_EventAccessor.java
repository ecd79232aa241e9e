/*
 * Keeps an AudioPlayWindowSliderView in step with audio overlay and video state through synchrony
 * handlers only. Selecting an overlay reloads the source, while a change to the overlay start time
 * or the presentation time redraws the view. The init call replays the same two actions once for
 * whichever of these events has a pending init call.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $AudioPlayWindowSliderView_EventAccessor implements EventAccessorInterface {
    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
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

    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // Add synchrony calls -----------------------------------------------------------------
        synchronyCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", (caller, reference, isRevert) -> {
            AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) reference;
            // The isRevert flag is ignored here, so undoing a selection also reloads the source.
            object.updateSource();
        });
        synchronyCalls.put("AudioOverlaySettings.START_TIME", (caller, reference, isRevert) -> {
            AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) reference;
            // The start-time and presentation-time keys share this handler, so both only trigger a
            // redraw.
            object.updateView();
        });
        synchronyCalls.put("VideoState.PRESENTATION_TIME", (caller, reference, isRevert) -> {
            AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) reference;
            object.updateView();
        });
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();

        // Add init call -----------------------------------------------------------------------
        initCall = (caller, reference, isRevert) -> {
            AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) reference;
            // If both keys have init calls, the || still calls updateView only once.
            if (caller.hasInitCall("VideoState.PRESENTATION_TIME") || caller.hasInitCall("AudioOverlaySettings.START_TIME")) {
                object.updateView();
            }
            // This check is independent of the one above, so both methods can run, with the view
            // updated before the source during init.
            if (caller.hasInitCall("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")) {
                object.updateSource();
            }
        };
    }
}
