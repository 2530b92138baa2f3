/*
 * Deferred action that sends one frame for the stored stream id and error code through the
 * connection's writer and always returns Unit.INSTANCE.
 */
package unnamed;

import java.io.IOException;

import kotlin.Unit;

public final class WindowUpdateTask implements NullaryFunction {
    public final FrameConnection connection;
    public final int errorCode;
    public final int streamId;

    public WindowUpdateTask(FrameConnection connection, int streamId, int errorCode) {
        this.connection = connection;
        this.streamId = streamId;
        this.errorCode = errorCode;
    }

    @Override
    public final Object invoke() {
        try {
            // The callee declares no checked exception; this keeps the catch clause legal.
            if (false) {
                throw (IOException) null;
            }
            this.connection.writer.sendFrame(this.streamId, true, this.errorCode);
        } catch (IOException e) {
            // A write failure closes the whole connection, passing PROTOCOL_ERROR for both codes
            // together with the exception.
            ProtocolErrorCode code = ProtocolErrorCode.PROTOCOL_ERROR;
            this.connection.close(code, code, e);
        }
        return Unit.INSTANCE;
    }
}
