package com.huawei.ock.ucache.broadcast.io;

import com.huawei.ock.common.io.OckCommonBuffer;
import com.huawei.ock.ucache.broadcast.NativeBroadcast;

/**
 * Buffer over one broadcast block, identified by name, block size and the block id of the current
 * mapping.
 */
public class OckBlockBuffer extends OckCommonBuffer {
    private String blockName;

    private int blockSize;

    private int blockId;

    /**
     * OckBlockBuffer
     */
    public OckBlockBuffer() {
    }

    /**
     * OckBlockBuffer
     * @param blockName blockName
     * @param blockSize blockSize
     */
    public OckBlockBuffer(String blockName, int blockSize) {
        this.blockName = blockName;
        this.blockSize = blockSize;
    }

    @Override
    public void destroy() {
        // Clears the name and size under the instance lock; blockId and the address are left
        // unchanged.
        synchronized (this) {
            this.blockName = null;
            this.blockSize = 0;
        }
    }

    /**
     * put data
     * @param src byte array
     * @param srcOffset offset of src byte array
     * @param destOffset address
     * @param length put data length
     * @return OckBlockBuffer
     */
    @Override
    public OckBlockBuffer put(byte[] src, int srcOffset, long destOffset, int length) {
        // guards
        checkBounds(srcOffset, length, src.length);
        // Copies longer than 6 bytes use one bulk copy; shorter ones are written a byte at a time.
        if (length > JNI_COPY_FROM_ARRAY_THRESHOLD) {
            copyFromArray(src, arrayBaseOffset, srcOffset, ix(destOffset), length);
        } else {
            int endOffset = srcOffset + length;
            for (int i = srcOffset; i < endOffset; i++) {
                // Byte i lands at destOffset + (i - srcOffset), e.g. srcOffset 2, destOffset 100,
                // length 3 writes bytes 2..4 to 100..102.
                unsafe.putByte(ix(destOffset + i - srcOffset), src[i]);
            }
        }
        return this;
    }

    /**
     * get data
     * @param dst byte array
     * @param off offset
     * @param srcOffset address
     * @param length length
     * @return byte array
     */
    @Override
    public byte[] get(byte[] dst, int off, long srcOffset, long length) {
        // guards
        checkBounds(off, length, dst.length);
        // Same split as put: bulk copy above 6 bytes, otherwise a byte loop.
        if (length > JNI_COPY_TO_ARRAY_THRESHOLD) {
            copyToArray(ix(srcOffset), dst, arrayBaseOffset, off, length);
        } else {
            long endOffset = off + length;
            for (int i = off; i < endOffset; i++) {
                dst[i] = unsafe.getByte(ix(srcOffset + i - off));
            }
        }
        return dst;
    }

    /**
     * Maps the given block and returns its address.
     * @param curBlockId curBlockId
     * @param length length
     * @return Long
     * @throws Exception Exception
     */
    public Long mapBuffer(int curBlockId, long length) throws Exception {
        setBlockId(curBlockId);
        // The block id is recorded even for a length of zero or less, but then the address is not
        // refreshed and the previous one is returned.
        if (length > 0L) {
            setAddress(NativeBroadcast.obtainBroadcastBlockAddr(blockName, blockSize, curBlockId));
        }
        return getAddress();
    }

    /**
     * Releases the mapping of the given block.
     * @param curBlockId curBlockId
     * @param address address
     * @throws Exception Exception
     */
    public void unmapBuffer(int curBlockId, long address) throws Exception {
        // Uses this buffer's current name and size with the given id and address; the stored
        // address is not cleared.
        NativeBroadcast.releaseBroadcastBlockAddr(blockName, blockSize, curBlockId, address);
    }

    public long getBlockId() {
        return blockId;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }
}
