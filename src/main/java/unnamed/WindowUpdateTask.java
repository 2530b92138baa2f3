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
        FrameConnection frameConnection = this.connection;
        int i = this.streamId;
        int i2 = this.errorCode;
        try {
            // The callee declares no checked exception; this keeps the catch clause legal.
            if (false) {
                throw (IOException) null;
            }
            frameConnection.writer.sendFrame(i, true, i2);
        } catch (IOException e) {
            ProtocolErrorCode code = ProtocolErrorCode.PROTOCOL_ERROR;
            frameConnection.close(code, code, e);
        }
        return Unit.INSTANCE;
    }
}
