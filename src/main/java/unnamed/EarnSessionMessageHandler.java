package unnamed;

import my.jalvotix.drive_earn.earn.EarnSessionHostApi;

/**
 * One instance per host API method. The type fixed at construction selects which Companion
 * dispatcher receives each incoming message and its reply.
 */
public final class EarnSessionMessageHandler implements MessageHandler {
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
    public final void dispatch(Object localValue, MessageReply it) {
        // Codes 0 to 13 map to named dispatchers. Any other value, including negatives, reaches
        // dispatchSetHeatLimit, so a new method needs its own explicit case placed before default.
        switch (type) {
            case 0:
                EarnSessionHostApi.Companion.dispatchBlockers(api, localValue, it);
                break;
            case 1:
                EarnSessionHostApi.Companion.dispatchStart(api, localValue, it);
                break;
            case 2:
                EarnSessionHostApi.Companion.dispatchEnd(api, localValue, it);
                break;
            case 3:
                EarnSessionHostApi.Companion.dispatchStatus(api, localValue, it);
                break;
            case 4:
                EarnSessionHostApi.Companion.dispatchUploads(api, localValue, it);
                break;
            case 5:
                EarnSessionHostApi.Companion.dispatchQueueBugReport(api, localValue, it);
                break;
            case 6:
                EarnSessionHostApi.Companion.dispatchBugDiagnostics(api, localValue, it);
                break;
            case 7:
                EarnSessionHostApi.Companion.dispatchQueueDriverClip(api, localValue, it);
                break;
            case 8:
                EarnSessionHostApi.Companion.dispatchTripSegments(api, localValue, it);
                break;
            case 9:
                EarnSessionHostApi.Companion.dispatchQueueTripSegments(api, localValue, it);
                break;
            case 10:
                EarnSessionHostApi.Companion.dispatchSetView(api, localValue, it);
                break;
            case 11:
                EarnSessionHostApi.Companion.dispatchSetAccess(api, localValue, it);
                break;
            case 12:
                EarnSessionHostApi.Companion.dispatchSetUploadAccess(api, localValue, it);
                break;
            case 13:
                EarnSessionHostApi.Companion.dispatchSetWifiOnly(api, localValue, it);
                break;
            default:
                EarnSessionHostApi.Companion.dispatchSetHeatLimit(api, localValue, it);
                break;
        }
    }
}
