import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: Debian's aapt always makes attr type 1, so res/values/public.xml pins every other
 * type one higher than R.java. This lowers each type id of the package by one and moves the empty
 * attr type last, in resources.arsc and in the references inside the binary XML files.
 */
public final class LowerResourceTypeIds {
    private static final int TABLE = 0x0002;
    private static final int XML = 0x0003;
    private static final int XML_START_ELEMENT = 0x0102;
    private static final int TABLE_PACKAGE = 0x0200;
    private static final int TABLE_TYPE = 0x0201;
    private static final int TABLE_TYPE_SPEC = 0x0202;
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_ATTRIBUTE = 0x02;

    private static int typeCount;

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        List<ZipEntry> entries = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry);
                contents.add(zip.getInputStream(entry).readAllBytes());
            }
        }
        // The table goes first: it tells how many types there are.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getName().equals("resources.arsc")) lowerTable(buffer(contents.get(i)));
        }
        for (int i = 0; i < entries.size(); i++) {
            ByteBuffer data = buffer(contents.get(i));
            if (entries.get(i).getName().endsWith(".xml") && data.remaining() >= 8 && data.getShort(0) == XML) lowerXml(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.size(); i++) {
                byte[] content = contents.get(i);
                ZipEntry entry = new ZipEntry(entries.get(i).getName());
                entry.setMethod(entries.get(i).getMethod());
                // Stored entries need their size and checksum before the data.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(content);
                    entry.setSize(content.length);
                    entry.setCompressedSize(content.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(content);
                out.closeEntry();
            }
        }
        Files.write(apk, bytes.toByteArray());
    }

    private static ByteBuffer buffer(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int lowerType(int type) {
        return type == 1 ? typeCount : type - 1;
    }

    private static void lowerTable(ByteBuffer data) {
        if (data.getShort(0) != TABLE) throw new IllegalStateException("Not a resource table");
        for (int chunk = data.getShort(2); chunk < data.limit(); chunk += data.getInt(chunk + 4)) {
            if (data.getShort(chunk) == TABLE_PACKAGE) lowerPackage(data, chunk);
        }
    }

    private static void lowerPackage(ByteBuffer data, int start) {
        int end = start + data.getInt(start + 4);
        // The type names are reordered by rotating the pool's offsets: attr's name goes last.
        int pool = start + data.getInt(start + 268);
        typeCount = data.getInt(pool + 8);
        int offsets = pool + data.getShort(pool + 2);
        int attrName = data.getInt(offsets);
        for (int i = 1; i < typeCount; i++) data.putInt(offsets + 4 * (i - 1), data.getInt(offsets + 4 * i));
        data.putInt(offsets + 4 * (typeCount - 1), attrName);

        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream attr = new ByteArrayOutputStream();
        int first = -1;
        for (int chunk = start + data.getShort(start + 2); chunk < end; chunk += data.getInt(chunk + 4)) {
            int kind = data.getShort(chunk);
            if (kind != TABLE_TYPE && kind != TABLE_TYPE_SPEC) continue;
            if (first < 0) first = chunk;
            int type = data.get(chunk + 8) & 0xff;
            data.put(chunk + 8, (byte) lowerType(type));
            (type == 1 ? attr : types).write(data.array(), chunk, data.getInt(chunk + 4));
        }
        if (first < 0) return;
        types.writeBytes(attr.toByteArray());
        System.arraycopy(types.toByteArray(), 0, data.array(), first, types.size());
    }

    private static void lowerXml(ByteBuffer data) {
        for (int chunk = data.getShort(2); chunk < data.limit(); chunk += data.getInt(chunk + 4)) {
            if (data.getShort(chunk) != XML_START_ELEMENT) continue;
            int element = chunk + data.getShort(chunk + 2);
            int attributeStart = data.getShort(element + 8);
            int attributeSize = data.getShort(element + 10);
            int attributeCount = data.getShort(element + 12);
            for (int i = 0; i < attributeCount; i++) {
                int value = element + attributeStart + i * attributeSize + 12;
                int kind = data.get(value + 3);
                int reference = data.getInt(value + 4);
                if ((kind == TYPE_REFERENCE || kind == TYPE_ATTRIBUTE) && reference >>> 24 == 0x7f) {
                    int type = lowerType(reference >>> 16 & 0xff);
                    data.putInt(value + 4, reference & 0xff00ffff | type << 16);
                }
            }
        }
    }
}
