/*
 * Checks OckBlockBuffer copies over two 32-byte native blocks. The blocks are published as the
 * batch of var before each test and freed after it. A test first maps a block by index, then puts
 * bytes into it or gets bytes from it through the mapped address, covering offsets, the int
 * overload of get, zero-length mapping and bounds checks.
 */
package com.huawei.ock.ucache.broadcast.io;

import static org.junit.jupiter.api.Assertions.*;

import com.huawei.ock.ucache.broadcast.NativeBroadcast;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 描述：OckBlockBuffer over blocks published and mapped by the stand-in for ock_broadcast_jni
 */
class OckBlockBufferTest {
    private static final int BLOCK_SIZE = 32;

    private static final byte[] SRC = "0123456789".getBytes(StandardCharsets.UTF_8);

    private final OckBlockBuffer buffer = new OckBlockBuffer("var", BLOCK_SIZE);

    /**
     * Allocated with the buffer's own Unsafe per test instance, and freed after each test.
     */
    private final long[] blocks = {buffer.unsafe.allocateMemory(BLOCK_SIZE), buffer.unsafe.allocateMemory(BLOCK_SIZE)};

    @BeforeEach
    void publish() throws Exception {
        NativeBroadcast.broadcastInitialize("127.0.0.1", "7070", "/tmp/ock.sock", 0);
        NativeBroadcast.createBroadcastVar("var", 0, 60);
        NativeBroadcast.createBroadcastBlockBatch("var", 0, blocks);
    }

    @AfterEach
    void free() throws Exception {
        NativeBroadcast.broadcastUninitialize();
        for (long block : blocks) {
            buffer.unsafe.freeMemory(block);
        }
    }

    @Test
    void putThenGetOnBothSidesOfThreshold() throws Exception {
        assertEquals(blocks[1], buffer.mapBuffer(1, BLOCK_SIZE));
        for (int length : new int[] {3, 7}) {
            // SRC from index 2 is written at offset 4 and read back into dst from index 1. Length
            // 3 yields "234" and length 7 yields "2345678".
            buffer.put(SRC, 2, 4L, length);
            byte[] dst = buffer.get(new byte[length + 1], 1, 4L, (long) length);
            assertEquals("23456789".substring(0, length), new String(dst, 1, length, StandardCharsets.UTF_8));
        }
    }

    @Test
    void getWithIntArgumentsReads() throws Exception {
        buffer.mapBuffer(0, BLOCK_SIZE);
        buffer.put(SRC, 0, 0L, SRC.length);
        byte[] dst = new byte[SRC.length];
        // The int overload fills dst and returns the buffer itself.
        assertSame(buffer, buffer.get(dst, 0, 0, SRC.length));
        assertArrayEquals(SRC, dst);
    }

    @Test
    void mapBufferWithZeroLengthKeepsAddress() throws Exception {
        assertEquals(blocks[0], buffer.mapBuffer(0, BLOCK_SIZE));
        // A zero length keeps the previously mapped address, yet the block id still moves to 1.
        assertEquals(blocks[0], buffer.mapBuffer(1, 0L));
        assertEquals(1, buffer.getBlockId());
    }

    @Test
    void checkBoundsRejectsRangePastArray() throws Exception {
        buffer.mapBuffer(0, BLOCK_SIZE);
        // Index 2 plus length 7 reaches 9, past the end of the 8-byte array.
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.put(new byte[8], 2, 0L, 7));
    }
}
