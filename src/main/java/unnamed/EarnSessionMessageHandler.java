/*
 * Routes incoming host-API messages to EarnSessionHostApi handlers. Each instance is built with
 * the API object and a fixed index, and dispatch forwards the message and reply to the Companion
 * function that the index selects. Indices 0 to 13 select distinct handlers, and any other value
 * falls to the heat-limit handler.
 */
package unnamed;

import my.jalvotix.drive_earn.earn.EarnSessionHostApi;

public final class EarnSessionMessageHandler implements MessageHandler {
    /**
     * Fixed at construction, so a given instance always dispatches to the same handler.
     */
    public final int type;
    public final EarnSessionHostApi api;

    /**
     * The type is stored without any range check.
     */
    public EarnSessionMessageHandler(EarnSessionHostApi api, int type) {
        this.type = type;
        this.api = api;
    }

    @Override
    public final void dispatch(Object message, MessageReply reply) {
        // The message and reply pass through untouched. Decoding the message and answering it
        // happen inside the Companion functions.
        switch (type) {
            case 0:
                EarnSessionHostApi.Companion.dispatchBlockers(api, message, reply);
                break;
            case 1:
                EarnSessionHostApi.Companion.dispatchStart(api, message, reply);
                break;
            case 2:
                EarnSessionHostApi.Companion.dispatchEnd(api, message, reply);
                break;
            case 3:
                EarnSessionHostApi.Companion.dispatchStatus(api, message, reply);
                break;
            case 4:
                EarnSessionHostApi.Companion.dispatchUploads(api, message, reply);
                break;
            case 5:
                EarnSessionHostApi.Companion.dispatchQueueBugReport(api, message, reply);
                break;
            case 6:
                EarnSessionHostApi.Companion.dispatchBugDiagnostics(api, message, reply);
                break;
            case 7:
                EarnSessionHostApi.Companion.dispatchQueueDriverClip(api, message, reply);
                break;
            case 8:
                EarnSessionHostApi.Companion.dispatchTripSegments(api, message, reply);
                break;
            case 9:
                EarnSessionHostApi.Companion.dispatchQueueTripSegments(api, message, reply);
                break;
            case 10:
                EarnSessionHostApi.Companion.dispatchSetView(api, message, reply);
                break;
            case 11:
                EarnSessionHostApi.Companion.dispatchSetAccess(api, message, reply);
                break;
            case 12:
                EarnSessionHostApi.Companion.dispatchSetUploadAccess(api, message, reply);
                break;
            case 13:
                EarnSessionHostApi.Companion.dispatchSetWifiOnly(api, message, reply);
                break;
            // Covers 14 and also every out-of-range index, negative included, so any unexpected
            // type still reaches dispatchSetHeatLimit.
            default:
                EarnSessionHostApi.Companion.dispatchSetHeatLimit(api, message, reply);
                break;
        }
    }
}
