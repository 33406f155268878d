/*
 * Renders a rounded square with two white arcs and a dot on a 32-unit grid, then packs six PNG
 * renderings of it into a little-endian icon file written to the path given as the first argument.
 * main encodes every size first, so the total length and each image's offset are known before the
 * header and directory are written.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

final class AppIcon {
    static BufferedImage image(int size, Color accent) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Scaling by size/32 lets the fixed coordinates below describe the design once; at 16
        // pixels each unit becomes half a pixel.
        graphics.scale(size / 32.0, size / 32.0);
        graphics.setColor(accent);
        graphics.fillRoundRect(1, 1, 30, 30, 9, 9);
        graphics.setColor(Color.WHITE);
        graphics.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.draw(new Arc2D.Double(2, 8, 28, 28, 48, 84, Arc2D.OPEN));
        graphics.draw(new Arc2D.Double(8, 14, 16, 16, 48, 84, Arc2D.OPEN));
        graphics.setColor(new Color(0xBFF4D8));
        graphics.fillOval(14, 20, 4, 4);
        graphics.dispose();
        return image;
    }

    public static void main(String[] args) throws IOException {
        int[] sizes = {16, 24, 32, 48, 64, 256};
        byte[][] images = new byte[sizes.length][];
        // The 6-byte header plus one 16-byte directory entry per image gives the first image
        // offset: 6 + 16 * 6 = 102.
        int location = 6 + 16 * sizes.length;
        int total = location;
        for (int index = 0; index < sizes.length; index++) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ImageIO.write(image(sizes[index], new Color(0x087F77)), "png", buffer);
            images[index] = buffer.toByteArray();
            total += images[index].length;
        }
        ByteBuffer icon = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        icon.putShort((short) 0).putShort((short) 1).putShort((short) sizes.length);
        for (int index = 0; index < sizes.length; index++) {
            // Casting 256 to byte yields 0, which the icon directory reads as 256 pixels; the
            // smaller sizes fit in a byte unchanged.
            byte size = (byte) sizes[index];
            icon.put(size).put(size).put((byte) 0).put((byte) 0);
            // One colour plane at 32 bits per pixel, followed by the PNG length and its offset,
            // which then advances past that image.
            icon.putShort((short) 1).putShort((short) 32);
            icon.putInt(images[index].length).putInt(location);
            location += images[index].length;
        }
        for (byte[] png : images) {
            icon.put(png);
        }
        Files.write(Path.of(args[0]), icon.array());
    }
}
