package ly.img.android.pesdk.backend.model;

import java.util.Map;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/** A class's event handlers by event name; StateHandler finds it as $ClassName_EventAccessor. */
public interface EventAccessorInterface {
    Map<String, Call> getSynchronyCalls();

    Map<String, Call> getMainThreadCalls();

    Map<String, Call> getWorkerThreadCalls();

    Call getInitCall();

    interface Call {
        /**
         * isRevert is true for events fired while Settings.restore loads an undo or redo state.
         */
        void call(StateHandler caller, Object reference, boolean isRevert);
    }
}
