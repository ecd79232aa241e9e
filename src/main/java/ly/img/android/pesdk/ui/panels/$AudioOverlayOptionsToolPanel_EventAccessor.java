/*
 * Binds state-change events to an AudioOverlayOptionsToolPanel. Six events (undo, redo, history
 * created, mute state, video start and video stop) fetch the HistoryState from the caller and pass
 * it to onMenuChanged on the main-thread map. Overlay selection and tool-stack changes fetch the
 * UiStateMenu for the visibility update instead. Overlay selection also has a worker-thread entry
 * that triggers the audio change. The init call replays onMenuChanged once on the main thread when
 * any of those six events has a pending init call.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $AudioOverlayOptionsToolPanel_EventAccessor implements EventAccessorInterface {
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

    /**
     * Nothing is ever added here, so this panel has no synchrony handlers.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        mainThreadCalls = new HashMap<>();
        mainThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", (caller, reference, isRevert) -> {
            // Only the two visibility entries skip reverts. The onMenuChanged entries run whether
            // or not isRevert is set.
            if (isRevert) return;
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            // The state model is looked up from the caller on every call instead of being cached
            // in the panel.
            UiStateMenu menuState = (UiStateMenu) caller.getStateModel(UiStateMenu.class);
            object.onUpdateVisibility$pesdk_mobile_ui_audio_composition_release(menuState);
        });
        // This body is repeated unchanged for six keys. Changing how the menu refreshes means
        // editing every copy and the init call below.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
            object.onMenuChanged(historyState);
        });
        mainThreadCalls.put("HistoryState.REDO", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
            object.onMenuChanged(historyState);
        });
        mainThreadCalls.put("HistoryState.UNDO", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
            object.onMenuChanged(historyState);
        });
        // A mute change from TrimSettings still refreshes the menu from HistoryState, not from any
        // trim state.
        mainThreadCalls.put("TrimSettings.MUTE_STATE", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
            object.onMenuChanged(historyState);
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (caller, reference, isRevert) -> {
            if (isRevert) return;
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            UiStateMenu menuState = (UiStateMenu) caller.getStateModel(UiStateMenu.class);
            object.onUpdateVisibility$pesdk_mobile_ui_audio_composition_release(menuState);
        });
        mainThreadCalls.put("VideoState.VIDEO_START", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
            object.onMenuChanged(historyState);
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
            object.onMenuChanged(historyState);
        });
        workerThreadCalls = new HashMap<>();
        // The same key is also in the main-thread map. One selection therefore runs the visibility
        // update there, unless it is a revert, and this audio change here, which has no revert
        // guard.
        workerThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            object.onOverlayAudioChange$pesdk_mobile_ui_audio_composition_release();
        });

        // Add init call -----------------------------------------------------------------------
        initCall = (caller, reference, isRevert) -> {
            AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) reference;
            // The condition lists exactly the six onMenuChanged keys, and || stops at the first
            // match. If UNDO and VIDEO_STOP both have init calls, onMenuChanged still runs only
            // once. The visibility keys are not checked, so the init call never runs a visibility
            // update.
            if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED") || caller.hasInitCall("TrimSettings.MUTE_STATE") || caller.hasInitCall("VideoState.VIDEO_START") || caller.hasInitCall("VideoState.VIDEO_STOP"))
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // HistoryState is read when the runnable runs on the main thread, not when the
                    // init call was made.
                    HistoryState historyState = (HistoryState) caller.getStateModel(HistoryState.class);
                    object.onMenuChanged(historyState);
                }
            });
        };
    }
}
