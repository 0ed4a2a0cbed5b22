package app.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One text entry of the "raw" file. Layout, big-endian: an unsigned 16-bit size, an unsigned
 * 16-bit line count, then each line as a modified-UTF-8 string (DataInputStream.readUTF).
 */
public final class TextBlock {

    public int size;
    public int lineCount;
    private String[] lines;

    public TextBlock(DataInputStream in) throws IOException {
        this.size = in.readUnsignedShort();
        this.lineCount = in.readUnsignedShort();
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = in.readUTF();
        }
    }

    public String getLine(int index) {
        return this.lines[index];
    }
}
