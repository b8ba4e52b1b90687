package textspan;

import flatbuffer.MetadataTable;

/**
 * One emoji of an emoji font: its entry in the font's metadata and its index in the font's char array.
 */
public final class EmojiMetadata {
    public final FontData fontData;
    public final int index;
    private final MetadataTable table;

    public EmojiMetadata(FontData fontData, int index, MetadataTable table) {
        this.fontData = fontData;
        this.index = index;
        this.table = table;
    }

    public MetadataTable getTable() {
        return table;
    }
}
