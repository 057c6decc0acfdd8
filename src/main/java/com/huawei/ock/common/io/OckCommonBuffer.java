package com.huawei.ock.common.io;

import sun.misc.Unsafe;

/**
 * 描述： 基础buffer
 *
 */
public abstract class OckCommonBuffer {
    /**
     * JNI_COPY_TO_ARRAY_THRESHOLD
     */
    public static final int JNI_COPY_TO_ARRAY_THRESHOLD = 6;
    /**
     * 复制块大小
     */
    private static final long COPY_CHUNK_SIZE = 1048576L;
    /**
     * unsafe
     */
    public final Unsafe unsafe;
    /**
     * arrayBaseOffset
     */
    public final long arrayBaseOffset;
    /**
     * JNI_COPY_FROM_ARRAY_THRESHOLD
     */
    public static final int JNI_COPY_FROM_ARRAY_THRESHOLD = 6;
    /**
     * buffer address
     * 申请的内存有效性由开发者保证，申请的内存的地址存储到address里
     */
    private long address;

    /**
     * address starts at 0 until setAddress is called, so ix returns the bare offset before that.
     */
    public OckCommonBuffer() {
        unsafe = UnsafeUtil.getUnsafe();
        arrayBaseOffset = unsafe.arrayBaseOffset(byte[].class);
        address = 0L;
    }

    /**
     * offset buffer address 有效性由开发者保证，参数为偏移量，单位：字节，
     * @param offset
     * @return long
     */
    public long ix(long offset) {
        // Byte offset from the native base address, with no bounds check; e.g. address 0x1000 and
        // offset 16 give 0x1010.
        return address + offset;
    }

    /**
     * 描述： 检查offset，len，size
     *
     * @param offset long
     */
    public static void checkBounds(long offset, long len, long size) {
        // Any negative operand, or offset+len past size, sets the sign bit of the OR. Example:
        // offset 4, len 8, size 10 gives 10-12 = -2, so it throws.
        if ((offset | len | (size - (offset + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
    }

    protected <T> void copyFromArray(final T src, final long srcBaseOffset, final long srcOffset, final long dstOffset,
        final long length) {
        // addExact throws ArithmeticException on overflow instead of wrapping to a wrong source
        // offset.
        long srcOffsetExact = Math.addExact(srcBaseOffset, srcOffset);
        long dstOffsetFinal = dstOffset;
        long lengthRemaining = length;
        while (lengthRemaining > 0) {
            // At most 1 MiB per Unsafe call; a 3 MiB length takes three iterations, and zero or
            // negative length copies nothing.
            final long size = Math.min(lengthRemaining, COPY_CHUNK_SIZE);
            // A null destination object makes dstOffsetFinal an absolute address, so callers pass
            // ix(...) rather than a buffer-relative offset.
            unsafe.copyMemory(src, srcOffsetExact, null, dstOffsetFinal, size);
            lengthRemaining -= size;
            srcOffsetExact += size;
            dstOffsetFinal += size;
        }
    }

    /**
     * srcOffset is an absolute native address; dst offsets are relative to dstBaseOffset, e.g.
     * arrayBaseOffset for byte arrays.
     */
    public <T> void copyToArray(final long srcOffset, final T dst, final long dstBaseOffset, final long dstOffset,
        final long length) {
        long dstOffsetExact = Math.addExact(dstBaseOffset, dstOffset);
        long srcOffsetFinal = srcOffset;
        long lengthRemaining = length;
        while (lengthRemaining > 0) {
            final long size = Math.min(lengthRemaining, COPY_CHUNK_SIZE);
            unsafe.copyMemory(null, srcOffsetFinal, dst, dstOffsetExact, size);
            lengthRemaining -= size;
            srcOffsetFinal += size;
            dstOffsetExact += size;
        }
    }

    /**
     * 描述： 向buffer里put数据
     *
     * @param src byte[]
     * @param offset int
     * @param dstOffset long
     * @param length int
     */
    public OckCommonBuffer put(final byte[] src, final int offset, final long dstOffset, final int length) {
        // Only the source array range is checked; the caller must ensure dstOffset+length fits the
        // allocated native memory.
        checkBounds(offset, length, src.length);
        // More than 6 bytes use the chunked bulk copy; up to 6 bytes are written one putByte at a
        // time.
        if (length > JNI_COPY_FROM_ARRAY_THRESHOLD) {
            copyFromArray(src, arrayBaseOffset, offset, ix(dstOffset), length);
        } else {
            // Cannot overflow int, because checkBounds already limited offset+length to
            // src.length.
            final int offMax = offset + length;
            for (int off = offset; off < offMax; off++) {
                unsafe.putByte(ix(Math.addExact(dstOffset, off - offset)), src[off]);
            }
        }
        return this;
    }

    /**
     * 描述： 直接返回dst，不从buffer读取数据
     *
     * @param dst buffer
     * @param offset int
     * @param srcOffset long
     * @param length long
     */
    public byte[] get(final byte[] dst, final int offset, final long srcOffset, final long length) {
        return dst;
    }

    /**
     * 描述： 通过get(byte[], int, long, long)读取数据，返回当前buffer
     *
     * @param dst buffer
     * @param offset int
     * @param srcOffset int
     * @param length int
     */
    public OckCommonBuffer get(final byte[] dst, final int offset, final int srcOffset, final int length) {
        get(dst, offset, (long) srcOffset, length);
        return this;
    }

    /**
     * 描述： 销毁buffer，释放内存
     *
     */
    public abstract void destroy();

    public long getAddress() {
        return address;
    }

    public void setAddress(long address) {
        this.address = address;
    }
}
