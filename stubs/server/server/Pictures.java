/*
 * Stand-in camera server: the pictures it makes itself. A camera's picture is its colour with its
 * name and a label (a clock or frame number) written on it, as a JPEG of the asked size.
 */
package server;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Pictures {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** The camera's colour as RGB: the server keeps it as BGR, as the app reads it. */
    public static Color colour(JSONObject camera) {
        int bgr = camera.optInt("color", 0x808080);
        return new Color(bgr & 0xff, (bgr >> 8) & 0xff, (bgr >> 16) & 0xff);
    }

    public static BufferedImage picture(JSONObject camera, int width, int height, String label) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(camera));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 10)));
        g.drawString(camera.optString("optionDisplay"), 4, height / 3);
        if (label != null) g.drawString(label, 4, 2 * height / 3);
        g.dispose();
        return image;
    }

    public static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Width for a height, keeping the camera's aspect. */
    public static int widthFor(JSONObject camera, int height) {
        return Math.max(1, height * camera.optInt("width", 320) / camera.optInt("height", 240));
    }
}
