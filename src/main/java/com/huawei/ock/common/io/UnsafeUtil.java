/*
 * Package-private helpers built on sun.misc.Unsafe. The Unsafe instance is loaded once by
 * reflection and handed to buffers. Ints are assembled from raw native memory one byte at a time
 * in either byte order, and reverseBytes delegates to the JDK wrapper classes.
 */
package com.huawei.ock.common.io;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Unsafe;

/**
 * 描述：unsafe工具类
 *
 */
public class UnsafeUtil {
    /**
     * If loading fails, Optional.get throws NoSuchElementException during class initialization, so
     * the class cannot be used at all.
     */
    private static final Unsafe UNSAFE = loadUnsafe().get();

    /**
     * Fixed to little-endian and not taken from ByteOrder.nativeOrder().
     */
    private static final ByteOrder BYTEORDER = ByteOrder.LITTLE_ENDIAN;

    static short reverseBytes(short shortObj) {
        return Short.reverseBytes(shortObj);
    }

    static char reverseBytes(char charObj) {
        return Character.reverseBytes(charObj);
    }

    static int reverseBytes(int intObj) {
        return Integer.reverseBytes(intObj);
    }

    static long reverseBytes(long longObj) {
        return Long.reverseBytes(longObj);
    }

    private static Optional<Unsafe> loadUnsafe() {
        Logger logger = Logger.getLogger("Unsafe");

        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField;

            unsafeField = unsafeClass.getDeclaredField("theUnsafe");

            unsafeField.setAccessible(true);
            final Object unsafeInstance = unsafeField.get(null);
            if (unsafeInstance instanceof Unsafe) {
                return Optional.of((Unsafe) unsafeInstance);
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassNotFoundException e) {
            logger.log(Level.SEVERE, e.toString());
        }

        return Optional.empty();
    }

    static Unsafe getUnsafe() {
        return UNSAFE;
    }

    static ByteOrder getByteOrder() {
        return BYTEORDER;
    }

    static int getInt(long address, boolean bigEndian) {
        return bigEndian ? getIntBigEndian(address) : getIntLittleEndian(address);
    }

    static int getIntLittleEndian(long address) {
        // The last byte becomes the most significant, so bytes 0x12, 0x34, 0x56 and 0x78 at
        // address through address+3 yield 0x78563412. getIntBigEndian yields 0x12345678 for the
        // same bytes.
        return combineBytes(getByte(address + 3L), getByte(address + 2L), getByte(address + 1L), getByte(address));
    }

    static int getIntBigEndian(long address) {
        return combineBytes(getByte(address), getByte(address + 1L), getByte(address + 2L), getByte(address + 3L));
    }

    private static int combineBytes(byte byte1, byte byte2, byte byte3, byte byte4) {
        // Masking the lower three bytes with 0xff stops sign extension. The first byte needs no
        // mask because shifting by 24 pushes its extended sign bits out of the int.
        return byte1 << 24 | (byte2 & 0xff) << 16 | (byte3 & 0xff) << 8 | byte4 & 0xff;
    }

    private static byte getByte(long address) {
        return UNSAFE.getByte(address);
    }
}
