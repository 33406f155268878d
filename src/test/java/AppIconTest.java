/*
 * Runs AppIcon.main with a temporary path and reads the file back as a little-endian ICO. The
 * header must hold reserved 0, type 1 and six images, and the first image must decode as a PNG 16
 * pixels wide.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppIconTest {
    @Test
    void writesAnIconOfSixPngImages(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("app.ico");
        AppIcon.main(new String[] {file.toString()});
        byte[] bytes = Files.readAllBytes(file);
        ByteBuffer icon = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, icon.getShort(0));
        assertEquals(1, icon.getShort(2));
        assertEquals(6, icon.getShort(4));
        // The first directory entry holds the PNG's length at byte 8 and its offset at byte 12.
        int length = icon.getInt(6 + 8), offset = icon.getInt(6 + 12);
        // The 6-byte header plus six 16-byte directory entries makes 6 + 96 = 102, so the first
        // image starts right after the directory.
        assertEquals(102, offset);
        assertEquals(16, ImageIO.read(new ByteArrayInputStream(bytes, offset, length)).getWidth());
    }
}
