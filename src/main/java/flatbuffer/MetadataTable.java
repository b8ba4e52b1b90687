package flatbuffer;

import androidx.emoji2.text.flatbuffer.Table;

import java.nio.ByteBuffer;

/**
 * One emoji's metadata entry, a flatbuffer table: field offset 12 holds its width, 14 its height.
 */
public class MetadataTable extends Table {
    public final ByteBuffer buffer;
    public final int position;

    public MetadataTable(ByteBuffer buffer, int position) {
        __reset(position, buffer);
        this.buffer = buffer;
        this.position = position;
    }

    // The offset of a field from the table's position, or 0 when the table does not hold it.
    public int fieldOffset(int vtableOffset) {
        return __offset(vtableOffset);
    }
}
