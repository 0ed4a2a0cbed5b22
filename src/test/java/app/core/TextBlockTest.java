/*
 * Checks that a TextBlock reads its two header shorts and exactly its line count of UTF strings,
 * leaving the stream at the next entry.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TextBlockTest {

    @Test
    public void readsSizeAndLinesAndStopsAtItsEnd() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(35);
        out.writeShort(2);
        out.writeUTF("first line");
        // A line with non-ASCII characters checks the modified UTF-8 round trip.
        out.writeUTF("Ch\u1ec9 c\u1ea7n");
        out.writeUTF("next entry");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        TextBlock block = new TextBlock(in);

        assertEquals(35, block.size);
        assertEquals(2, block.lineCount);
        assertEquals("first line", block.getLine(0));
        assertEquals("Ch\u1ec9 c\u1ea7n", block.getLine(1));
        // The third string lies past lineCount, so it must still be unread here.
        assertEquals("next entry", in.readUTF());
    }
}
