package com.mirivio.android.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a font resource that was obfuscated by the EPUB (IDPF) font obfuscation: the first 1040
 * bytes are XORed with the key (the SHA-1 of the book's unique identifier), byte by byte and
 * repeating the key.
 */
public class UnobfuscationInputStream extends FilterInputStream {

    private static final int OBFUSCATED_LENGTH = 1040;

    private final byte[] key;
    private long position;

    public UnobfuscationInputStream(InputStream in, byte[] key) {
        super(in);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            if (position < OBFUSCATED_LENGTH && key != null && key.length > 0) {
                b = (b ^ key[(int) (position % key.length)]) & 0xff;
            }
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count > 0 && key != null && key.length > 0) {
            for (int i = 0; i < count && position + i < OBFUSCATED_LENGTH; i++) {
                buffer[offset + i] ^= key[(int) ((position + i) % key.length)];
            }
        }
        if (count > 0) {
            position += count;
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
