/*
 * Decodes a ByteBuffer into a target, failing on malformed or incomplete data.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BufferDecoder {
    void decode(ByteBuffer buffer, DecodeTarget target) throws MalformedDataException, IncompleteDataException;
}
