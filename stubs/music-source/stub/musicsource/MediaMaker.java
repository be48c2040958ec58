/*
 * Builds the bytes of the clips and covers in memory. mp3 fills in only each frame's 4-byte header
 * and leaves the rest zero; at 128 kbps a frame is 144*128000/44100 = 417 bytes, and 5 seconds
 * give 220500/1152 = 191 frames. flac writes STREAMINFO, then frames carrying a CRC-8 over their
 * header and a CRC-16 over the whole frame. png deflates rows that each start with a zero filter
 * byte and wraps them in CRC-32 chunks.
 */
package stub.musicsource;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the stand-in music source's files: short silent MP3 (MPEG-1 Layer III, 44.1 kHz stereo)
 * and FLAC (44.1 kHz, 16 bit stereo) clips, and solid-colour PNG covers, one colour per name.
 */
final class MediaMaker {
    private MediaMaker() {}

    /** CBR frames of 1152 samples whose side info is all zero: valid frames that decode to silence. */
    static byte[] mp3(int seconds, int kbps) {
        int index = kbps >= 320 ? 14 : kbps >= 256 ? 13 : kbps >= 192 ? 11 : 9;
        int rate = new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}[index];
        int frameLength = 144 * rate * 1000 / 44100;
        int frames = seconds * 44100 / 1152;
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int at = f * frameLength;
            out[at] = (byte) 0xFF; out[at + 1] = (byte) 0xFB; out[at + 2] = (byte) (index << 4); out[at + 3] = 0x00;
        }
        return out;
    }

    /** STREAMINFO plus fixed-size frames of two CONSTANT (zero) subframes, with their CRC-8 and CRC-16. */
    static byte[] flac(int seconds) {
        long total = seconds * 44100L;
        int block = 4096;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('f'); out.write('L'); out.write('a'); out.write('C');
        out.write(0x80); out.write(0); out.write(0); out.write(34);
        byte[] info = new byte[34];
        info[0] = (byte) (block >> 8); info[1] = (byte) block; info[2] = (byte) (block >> 8); info[3] = (byte) block;
        // 20 bits sample rate, 3 bits channels-1, 5 bits bits-per-sample-1, 36 bits total samples
        long packed = (44100L << 44) | (1L << 41) | (15L << 36) | total;
        for (int i = 0; i < 8; i++) info[10 + i] = (byte) (packed >>> (56 - 8 * i));
        out.write(info, 0, 34);
        int frame = 0;
        for (long done = 0; done < total; done += block, frame++) {
            int size = (int) Math.min(block, total - done);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0xFF); f.write(0xF8);
            f.write((size == block ? 0xC0 : 0x70) | 0x09);
            f.write(0x18);
            if (frame < 0x80) f.write(frame); else { f.write(0xC0 | (frame >> 6)); f.write(0x80 | (frame & 0x3F)); }
            if (size != block) { f.write((size - 1) >> 8); f.write(size - 1); }
            byte[] head = f.toByteArray();
            f.write(crc8(head));
            for (int ch = 0; ch < 2; ch++) { f.write(0x00); f.write(0); f.write(0); }
            byte[] body = f.toByteArray();
            int crc = crc16(body);
            out.write(body, 0, body.length); out.write(crc >> 8); out.write(crc & 0xFF);
        }
        return out.toByteArray();
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) { crc ^= b & 0xFF; for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF; }
        return crc;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) { crc ^= (b & 0xFF) << 8; for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xFFFF : (crc << 1) & 0xFFFF; }
        return crc;
    }

    /** A 96 x 96 PNG in one colour taken from the name's hash. */
    static byte[] png(String name) {
        int size = 96, rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int at = y * (size * 3 + 1) + 1 + x * 3;
            raw[at] = (byte) (rgb >> 16); raw[at + 1] = (byte) (rgb >> 8); raw[at + 2] = (byte) rgb;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89); out.write('P'); out.write('N'); out.write('G'); out.write(0x0D); out.write(0x0A); out.write(0x1A); out.write(0x0A);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes();
        int4(out, body.length);
        out.write(t, 0, 4); out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(body);
        int4(out, (int) crc.getValue());
    }

    private static void int4(ByteArrayOutputStream out, int v) { out.write(v >>> 24); out.write(v >> 16); out.write(v >> 8); out.write(v); }
}
