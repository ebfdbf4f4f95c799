package com.quanoria.io;

/**
 * A slice of a byte array: {@link #length} bytes of {@link #array} starting at {@link #offset}.
 * Equality and hash code are those of the slice's content.
 */
public final class ByteArray {

    public final byte[] array;

    public final int offset;

    public final int length;

    public ByteArray(final byte[] array) {
        this(array, 0, array.length);
    }

    public ByteArray(final int size) {
        this(new byte[size], 0, size);
    }

    public ByteArray(final byte[] array, final int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteArray)) {
            return false;
        }
        final ByteArray other = (ByteArray) obj;
        if (other.length != this.length) {
            return false;
        }
        for (int i = 0; i < this.length; i++) {
            if (this.array[this.offset + i] != other.array[other.offset + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < this.length; i++) {
            h = 31 * h + this.array[this.offset + i];
        }
        return h;
    }
}
