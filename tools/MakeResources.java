import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the game's resources from the readable sources in res/ (run by the Maven build):
 * "i" (byte, short and int tables), "l" (strings), "s" (sprite frame table), "g0", "g1", "g3"
 * (the images of the sprite groups), "b1" (level chunks) and "b2" (sounds).
 * Usage: java tools/MakeResources.java res target/classes
 */
public class MakeResources
{
    static final int FRAMES = 824;
    static final int FIRST_GLYPH = 33;
    static final String CHARS;

    static
    {
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++)
        {
            chars.append(c);
        }
        CHARS = chars.toString();
    }

    static byte[] bytes = new byte[3898];
    static short[] shorts = new short[3898];
    static int[] ints = new int[163];
    static int[] group = new int[FRAMES];
    static int[] width = new int[FRAMES];
    static int[] height = new int[FRAMES];
    static int[] colour = new int[FRAMES];
    static BufferedImage[] glyphs = new BufferedImage[FRAMES];

    public static void main(String[] args) throws Exception
    {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (int id = 0; id < FRAMES; id++)
        {
            group[id] = -1;
            width[id] = 1;
            height[id] = 1;
        }
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        ByteArrayOutputStream sounds = new ByteArrayOutputStream();
        readTables(lines(new File(in, "tables.txt")), sounds);
        readSprites(lines(new File(in, "sprites.txt")));
        readLevels(lines(new File(in, "levels.txt")), levels);
        writeStrings(lines(new File(in, "strings.txt")), new File(out, "l"));
        write(new File(out, "b1"), levels.toByteArray());
        write(new File(out, "b2"), sounds.toByteArray());
        writeImages(out);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        stream.write(bytes);
        for (short value : shorts)
        {
            stream.writeShort(value);
        }
        for (int value : ints)
        {
            stream.writeInt(value);
        }
        write(new File(out, "i"), data.toByteArray());
    }

    static List<String[]> lines(File file) throws Exception
    {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            if (!line.isEmpty() && !line.startsWith("#"))
            {
                result.add(line.contains("\t") ? line.split("\t", -1) : line.trim().split("\\s+"));
            }
        }
        return result;
    }

    static void write(File file, byte[] data) throws Exception
    {
        try (FileOutputStream stream = new FileOutputStream(file))
        {
            stream.write(data);
        }
    }

    static int number(String text)
    {
        return Integer.parseInt(text);
    }

    // Key groups, bitmap fonts, menu items, screens and sounds
    static void readTables(List<String[]> lines, ByteArrayOutputStream sounds) throws Exception
    {
        int fonts = 0;
        int nextGlyph = FIRST_GLYPH;
        int screenEntry = 0;
        int soundCount = 0;
        for (String[] f : lines)
        {
            switch (f[0])
            {
                case "key":
                    for (int n = 2; n < f.length; n++)
                    {
                        shorts[number(f[1]) + n - 2] = (short) (number(f[n]) + 50);
                    }
                    break;
                case "font":
                    nextGlyph = makeFont(fonts++, number(f[2]), number(f[3]) == 1, Integer.parseInt(f[4], 16), nextGlyph);
                    break;
                case "item":
                    int item = 2514 + number(f[1]) * 4;
                    shorts[item] = (short) number(f[2]);
                    shorts[item + 1] = (short) number(f[3]);
                    shorts[item + 3] = (short) number(f[4]);
                    break;
                case "screen":
                    shorts[2502 + number(f[1])] = (short) screenEntry;
                    shorts[2439 + screenEntry] = (short) number(f[2]);
                    shorts[2439 + screenEntry + 1] = (short) number(f[3]);
                    shorts[2439 + screenEntry + 2] = (short) (f.length - 4);
                    for (int n = 4; n < f.length; n++)
                    {
                        shorts[2439 + screenEntry + n - 1] = (short) number(f[n]);
                    }
                    screenEntry += f.length - 1;
                    break;
                case "sound":
                    byte[] wave = tone(number(f[3]), number(f[4]));
                    shorts[2416 + soundCount] = (short) number(f[1]);
                    bytes[3875 + soundCount] = (byte) number(f[2]);
                    ints[4 + soundCount * 3] = 2;
                    ints[5 + soundCount * 3] = sounds.size();
                    ints[6 + soundCount * 3] = wave.length;
                    sounds.write(wave);
                    soundCount++;
                    break;
                default:
                    throw new IllegalArgumentException(f[0]);
            }
        }
        if (screenEntry > 2502 - 2439)
        {
            throw new IllegalArgumentException("screen table too long");
        }
        shorts[2414] = (short) soundCount;
        shorts[2415] = 0;
    }

    // Glyphs of bitmap font number index (font id index + 3): widths, offsets, characters and sprites
    static int makeFont(int index, int size, boolean bold, int rgb, int nextGlyph)
    {
        Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int base = index * CHARS.length();
        shorts[43 + index] = (short) base;
        shorts[49 + index] = (short) base;
        shorts[55 + index] = (short) base;
        shorts[61 + index] = (short) base;
        shorts[62 + index] = (short) (base + CHARS.length());
        shorts[2602 + index] = (short) base;
        bytes[3870 + index] = (byte) metrics.getHeight();
        for (int n = 0; n < CHARS.length(); n++)
        {
            char c = CHARS.charAt(n);
            int advance = metrics.charWidth(c);
            bytes[base + n] = (byte) advance;
            shorts[67 + base + n] = (short) c;
            if (c != ' ')
            {
                BufferedImage glyph = new BufferedImage(advance, metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = glyph.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(font);
                g.setColor(new Color(rgb));
                g.drawString(String.valueOf(c), 0, metrics.getAscent());
                glyphs[nextGlyph] = glyph;
                group[nextGlyph] = 0;
                width[nextGlyph] = advance;
                height[nextGlyph] = metrics.getHeight();
                shorts[2608 + base + n] = (short) (nextGlyph + 1);
                nextGlyph++;
            }
        }
        return nextGlyph;
    }

    // 8 kHz 8-bit mono WAV of a square tone that fades out
    static byte[] tone(int hertz, int millis) throws Exception
    {
        int samples = 8000 * millis / 1000;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int n = 0; n < samples; n++)
        {
            int level = 100 * (samples - n) / samples;
            data.write(128 + ((n * hertz * 2 / 8000) % 2 == 0 ? level : -level));
        }
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        wave.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        little(wave, 36 + samples, 4);
        wave.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        little(wave, 16, 4);
        little(wave, 1, 2);
        little(wave, 1, 2);
        little(wave, 8000, 4);
        little(wave, 8000, 4);
        little(wave, 1, 2);
        little(wave, 8, 2);
        wave.write("data".getBytes(StandardCharsets.US_ASCII));
        little(wave, samples, 4);
        wave.write(data.toByteArray());
        return wave.toByteArray();
    }

    static void little(ByteArrayOutputStream out, int value, int count)
    {
        for (int n = 0; n < count; n++)
        {
            out.write(value >> (8 * n));
        }
    }

    static void readSprites(List<String[]> lines)
    {
        for (String[] f : lines)
        {
            String[] range = f[0].split("-");
            int last = number(range[range.length - 1]);
            for (int id = number(range[0]); id <= last; id++)
            {
                width[id] = number(f[1]);
                height[id] = number(f[2]);
                group[id] = number(f[3]);
                colour[id] = Integer.parseInt(f[4], 16);
            }
        }
    }

    // Chunk 0: the kind-10 monster frames (bytes); chunks 1..7 low and 8..29 high patterns (shorts)
    static void readLevels(List<String[]> lines, ByteArrayOutputStream levels) throws Exception
    {
        int chunk = 0;
        for (String kind : new String[] {"monster", "low", "high"})
        {
            for (String[] f : lines)
            {
                if (!f[0].equals(kind))
                {
                    continue;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(data);
                for (int n = 1; n < f.length; n++)
                {
                    if (kind.equals("monster"))
                    {
                        stream.writeByte(number(f[n]));
                    }
                    else
                    {
                        stream.writeShort(number(f[n]));
                    }
                }
                ints[73 + chunk * 3] = 1;
                ints[74 + chunk * 3] = levels.size();
                ints[75 + chunk * 3] = data.size();
                levels.write(data.toByteArray());
                chunk++;
            }
        }
        if (chunk != 30)
        {
            throw new IllegalArgumentException("need 1 monster line, 7 low and 22 high patterns, found " + chunk);
        }
    }

    static void writeStrings(List<String[]> lines, File file) throws Exception
    {
        String[] texts = null;
        int[] blocks = null;
        for (String[] f : lines)
        {
            if (f[0].equals("blocks"))
            {
                blocks = new int[f.length - 1];
                for (int n = 1; n < f.length; n++)
                {
                    blocks[n - 1] = number(f[n]);
                    shorts[1357 + n - 1] = (short) blocks[n - 1];
                }
                texts = new String[blocks[blocks.length - 1]];
            }
            else
            {
                texts[number(f[0])] = unescape(f[1]);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        for (int block = 0; block < blocks.length - 1; block++)
        {
            ints[block] = data.size();
            for (int n = blocks[block]; n < blocks[block + 1]; n++)
            {
                stream.writeUTF(texts[n] == null ? "" : texts[n]);
            }
        }
        write(file, data.toByteArray());
    }

    static String unescape(String text)
    {
        StringBuilder result = new StringBuilder();
        for (int n = 0; n < text.length(); n++)
        {
            char c = text.charAt(n);
            if (c == '\\' && text.charAt(n + 1) == 'n')
            {
                result.append('\n');
                n++;
            }
            else if (c == '\\' && text.charAt(n + 1) == 'u')
            {
                result.append((char) Integer.parseInt(text.substring(n + 2, n + 6), 16));
                n += 5;
            }
            else
            {
                result.append(c);
            }
        }
        return result.toString();
    }

    // Packs each group's frames in rows into one PNG "g<group>" and writes the frame table "s":
    // a short count, then per frame a byte group (-1 none) and shorts x, y, width, height
    static void writeImages(File out) throws Exception
    {
        int[] x = new int[FRAMES];
        int[] y = new int[FRAMES];
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(table);
        for (int g = 0; g < 4; g++)
        {
            int rowX = 0;
            int rowY = 0;
            int rowHeight = 0;
            int imageHeight = 0;
            for (int id = 0; id < FRAMES; id++)
            {
                if (group[id] != g)
                {
                    continue;
                }
                if (rowX + width[id] > 512)
                {
                    rowX = 0;
                    rowY += rowHeight;
                    rowHeight = 0;
                }
                x[id] = rowX;
                y[id] = rowY;
                rowX += width[id];
                rowHeight = Math.max(rowHeight, height[id]);
                imageHeight = rowY + rowHeight;
            }
            if (imageHeight == 0)
            {
                continue;
            }
            BufferedImage image = new BufferedImage(512, imageHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            for (int id = 0; id < FRAMES; id++)
            {
                if (group[id] != g)
                {
                    continue;
                }
                if (glyphs[id] != null)
                {
                    graphics.drawImage(glyphs[id], x[id], y[id], null);
                    continue;
                }
                graphics.setColor(new Color(colour[id]));
                graphics.fillRect(x[id], y[id], width[id], height[id]);
                if (width[id] > 2 && height[id] > 2)
                {
                    graphics.setColor(new Color(colour[id]).darker());
                    graphics.drawRect(x[id], y[id], width[id] - 1, height[id] - 1);
                }
            }
            ImageIO.write(image, "png", new File(out, "g" + g));
        }
        stream.writeShort(FRAMES);
        for (int id = 0; id < FRAMES; id++)
        {
            stream.writeByte(group[id]);
            stream.writeShort(x[id]);
            stream.writeShort(y[id]);
            stream.writeShort(width[id]);
            stream.writeShort(height[id]);
        }
        write(new File(out, "s"), table.toByteArray());
    }
}
