/*
 * Holds mutable bookkeeping for one capture session: an ordered set of sessions, a state machine,
 * three request lists, config, callback, an int state and an input configuration. It has no
 * behaviour, and other code reads and writes the fields.
 */
package unnamed;

import android.hardware.camera2.params.InputConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class CaptureSessionState {

    /**
     * A LinkedHashSet keeps insertion order and drops duplicate sessions.
     */
    public final LinkedHashSet openSessions =
            new LinkedHashSet();
    public final SessionStateMachine stateMachine = new SessionStateMachine();
    public final ArrayList pendingRequests = new ArrayList();
    public final ArrayList completedRequests = new ArrayList();
    public final ArrayList failedRequests = new ArrayList();
    public SessionConfigData config;
    public SessionCallback callback;
    /**
     * Starts at 0 before any transition.
     */
    public int state = 0;
   public InputConfiguration inputConfig;
}
