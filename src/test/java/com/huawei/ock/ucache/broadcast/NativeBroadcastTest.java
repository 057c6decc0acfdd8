/*
 * Exercises NativeBroadcast one behaviour per test, with a fresh initialize before and an
 * uninitialize after every test. The publish helper creates a var and publishes native blocks as a
 * batch. It records their addresses so they are freed after the test, and most tests build on it.
 * Timestamps come from now(). Each test checks return values or the exception type and message for
 * repeated, unknown or mismatched arguments.
 */
package com.huawei.ock.ucache.broadcast;

import static com.huawei.ock.ucache.broadcast.NativeBroadcast.*;
import static org.junit.jupiter.api.Assertions.*;

import com.huawei.ock.common.exception.ApplicationException;
import com.huawei.ock.common.exception.CommonException;
import com.huawei.ock.ucache.broadcast.exception.BroadcastException;
import com.huawei.ock.ucache.broadcast.exception.BroadcastInitializeException;
import com.huawei.ock.ucache.broadcast.exception.BroadcastOperationException;
import com.huawei.ock.ucache.broadcast.io.OckBlockBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

/**
 * 描述：NativeBroadcast through the stand-in for ock_broadcast_jni, one test a job
 */
class NativeBroadcastTest {
    private static final String IP = "127.0.0.1";

    private static final String OTHER_IP = "127.0.0.2";

    /**
     * Only the Unsafe handle of an empty OckBlockBuffer is used here, to allocate and free the
     * native blocks.
     */
    private static final Unsafe UNSAFE = new OckBlockBuffer().unsafe;

    /**
     * Collects every address allocated by publish in this test so that uninitialize can free them.
     */
    private final List<Long> blocks = new ArrayList<>();

    @BeforeEach
    void initialize() throws Exception {
        broadcastInitialize(IP, "7070", "/tmp/ock.sock", 0);
    }

    @AfterEach
    void uninitialize() throws Exception {
        blocks.forEach(UNSAFE::freeMemory);
        broadcastUninitialize();
    }

    /**
     * Current time in whole seconds, cast to int, passed as the time argument of fetch, obtain,
     * release, delete and remote batch calls.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Creates the var, allocates blockNum 16-byte native blocks, records them for freeing and
     * publishes them as one batch; returns the addresses in batch order.
     */
    private long[] publish(String var, int blockNum) throws Exception {
        createBroadcastVar(var, 0, 60);
        long[] addrs = new long[blockNum];
        for (int i = 0; i < blockNum; i++) {
            addrs[i] = UNSAFE.allocateMemory(16L);
            blocks.add(addrs[i]);
        }
        createBroadcastBlockBatch(var, 0, addrs);
        return addrs;
    }

    @Test
    void initializeRejectsPortThatIsNoNumber() throws Exception {
        // Drops the session opened by initialize so the bad port is tried uninitialized; the final
        // initialize restores a session for uninitialize to close.
        broadcastUninitialize();
        BroadcastInitializeException e = assertThrows(BroadcastInitializeException.class,
            () -> broadcastInitialize(IP, "port", "/tmp/ock.sock", 0));
        assertEquals(-1, e.getCode());
        assertEquals("broadcastInitialize: bad port", e.getMessage());
        broadcastInitialize(IP, "7070", "/tmp/ock.sock", 0);
    }

    @Test
    void registerJoinAndUnregisterApp() throws Exception {
        assertTrue(registerBroadcastApp("app", true, "tenant"));
        // With false the call joins an already registered app and returns false; once the app is
        // unregistered, the same call fails with unknown app.
        assertFalse(registerBroadcastApp("app", false, "tenant"));
        unRegisterBroadcastApp("app");
        CommonException e = assertThrows(CommonException.class, () -> registerBroadcastApp("app", false, "tenant"));
        assertEquals("registerBroadcastApp: unknown app", e.getMessage());
    }

    @Test
    void markAppCompletedOnlyOnce() throws Exception {
        registerBroadcastApp("app", true, "tenant");
        markBroadcastApplicationCompleted("app");
        assertThrows(BroadcastOperationException.class, () -> markBroadcastApplicationCompleted("app"));
    }

    @Test
    void createAndDeleteVar() throws Exception {
        createBroadcastVar("var", 0, 60);
        BroadcastOperationException e = assertThrows(BroadcastOperationException.class,
            () -> createBroadcastVar("var", 0, 60));
        assertEquals("createBroadcastVar: exists", e.getMessage());
        deleteBroadcastVar("var", now());
        // Deleting frees the name, so creating it again succeeds.
        createBroadcastVar("var", 0, 60);
    }

    @Test
    void publishAndFetchBatch() throws Exception {
        long[] addrs = publish("var", 2);
        assertArrayEquals(addrs, fetchBroadcastBlockBatch("var", now(), 2));
        // Asking for more blocks than were published fails, and a time 120 seconds ahead is
        // reported as expired for a var created with 60.
        assertThrows(BroadcastException.class, () -> fetchBroadcastBlockBatch("var", now(), 3));
        BroadcastException e = assertThrows(BroadcastException.class,
            () -> fetchBroadcastBlockBatch("var", now() + 120, 2));
        assertEquals("fetchBroadcastBlockBatch: expired", e.getMessage());
    }

    @Test
    void obtainAndReleaseBlockAddr() throws Exception {
        long[] addrs = publish("var", 2);
        assertEquals(addrs[1], obtainBroadcastBlockAddr("var", now(), 1));
        // Release fails when the address does not match the block at that index.
        assertThrows(BroadcastException.class, () -> releaseBroadcastBlockAddr("var", now(), 1, addrs[0]));
        releaseBroadcastBlockAddr("var", now(), 1, addrs[1]);
        deleteBroadcastVar("var", now());
    }

    @Test
    void remoteBatchMakesNodeAHolder() throws Exception {
        long[] addrs = publish("var", 2);
        String[] nodes = {IP, OTHER_IP};
        // Before the remote batch, true yields only the local IP and false only the other node;
        // afterwards true yields both nodes.
        assertArrayEquals(new String[] {IP}, getRemoteNodeInfo("var", nodes, true));
        assertArrayEquals(new String[] {OTHER_IP}, getRemoteNodeInfo("var", nodes, false));
        String[] remote = createBroadcastBlockBatchRemote("var", IP, now(), addrs, 8, OTHER_IP, (short) 9000, "");
        assertArrayEquals(new String[] {OTHER_IP + ":9000:" + (addrs[0] + 8), OTHER_IP + ":9000:" + (addrs[1] + 8)},
            remote);
        assertArrayEquals(nodes, getRemoteNodeInfo("var", nodes, true));
        assertThrows(BroadcastException.class,
            () -> createBroadcastBlockBatchRemote("none", IP, now(), addrs, 0, OTHER_IP, (short) 9000, ""));
    }

    @Test
    void writeAndReadRemoteBlock() throws Exception {
        long block = publish("var", 1)[0];
        byte[] data = "block".getBytes(StandardCharsets.UTF_8);
        writeRemoteBlock(IP, OTHER_IP, data, block, "");
        // Reading from the node that was written to returns the same bytes; a node never written
        // to fails.
        assertArrayEquals(data, readRemoteBlock(OTHER_IP, 0, 0, data.length, IP, null));
        assertThrows(BroadcastException.class, () -> readRemoteBlock("127.0.0.3", 0, 0, 1, IP, null));
    }

    @Test
    void heartBeatNeedsKnownVar() throws Exception {
        createBroadcastVar("var", 0, 60);
        heartBeat("var", 0, OTHER_IP, "tcp", false);
        // A heartbeat needs an existing var; an unknown name throws ApplicationException.
        assertThrows(ApplicationException.class, () -> heartBeat("none", 0, OTHER_IP, "tcp", false));
    }
}
