/*
 * Static wrappers over the native ock_broadcast_jni library, covering service initialization, app
 * registration, broadcast variables, block batches, remote block transfer and heartbeats. The
 * library is loaded once when the class initializes, and a shared flag records whether that
 * worked. Most wrappers check the flag, call their native method, and turn a failure sentinel into
 * an exception. The sentinel is a nonzero int, -1, null or an empty array, depending on the
 * method. The message for that exception comes from getLastErrorMessage right after the failing
 * call.
 */
package com.huawei.ock.ucache.broadcast;

import com.huawei.ock.common.exception.ApplicationException;
import com.huawei.ock.common.exception.CommonException;
import com.huawei.ock.ucache.broadcast.exception.BroadcastException;
import com.huawei.ock.ucache.broadcast.exception.BroadcastInitializeException;
import com.huawei.ock.ucache.broadcast.exception.BroadcastOperationException;

import java.util.logging.Logger;

/**
 * 描述：NativeBroadcast
 *
 */
public class NativeBroadcast {
    /**
     * Used only by main.
     */
    private static final Logger logger = Logger.getLogger(NativeBroadcast.class.getName());

    /**
     * Written only by the static initializer: 1 after the library loaded and 0 otherwise.
     * checkBroadcastInitialize reads it.
     */
    private static int isBroadcastInitFinish = 0;

    static {
        // 加载 ock_broadcast_jni，用于java调用 C++的方法
        try {
            // The JVM maps the name to a platform file, such as libock_broadcast_jni.so on Linux,
            // and searches java.library.path for it.
            System.loadLibrary("ock_broadcast_jni");
            isBroadcastInitFinish = 1;
        } catch (UnsatisfiedLinkError e) {
            // The error is printed and not rethrown, so the class still loads, and checked
            // wrappers later fail with BroadcastInitializeException.
            e.printStackTrace();
            isBroadcastInitFinish = 0;
        }
    }

    /**
     * Guard at the start of most operation wrappers; it turns a failed library load into a
     * BroadcastInitializeException before any native call is tried.
     */
    private static void checkBroadcastInitialize() {
        if (isBroadcastInitFinish == 0){
            throw new BroadcastInitializeException("Failed to initialize jni library with error ");
        }
    }

    /**
     * native initialize
     *
     * @param infoIp info ip
     * @param infoPort info port
     * @param socketPathName socket path name
     * @param localRank rank
     * @throws Exception exception
     */
    public static void broadcastInitialize(String infoIp, String infoPort,
        String socketPathName, int localRank) throws Exception {
        // This wrapper has no flag check, so if the library did not load, the native call itself
        // raises UnsatisfiedLinkError.
        int ret = nativeBroadcastInitialize(infoIp, infoPort, socketPathName, localRank);
        if (ret != 0) {
            // The error text is read immediately after the failing call so it describes this
            // failure.
            throw new BroadcastInitializeException(ret, getLastErrorMessage());
        }
    }

    /**
     * Nonzero return means failure. This wrapper has no flag check, so a missing library surfaces
     * as UnsatisfiedLinkError.
     */
    public static void broadcastUninitialize() throws Exception {
        int ret = nativeBroadcastUninitialize();
        if (ret != 0) {
            throw new BroadcastInitializeException(ret, getLastErrorMessage());
        }
    }

    /**
     * registerBroadcastApp
     *
     * @param bmCreator bmCreator
     * @param batchName batchName
     * @param tenantId tenantId
     * @return bool
     * @throws Exception exception
     */
    public static boolean registerBroadcastApp(String batchName, boolean bmCreator, String tenantId)
            throws Exception {
        // The native result is three-way: -1 is an error, 1 maps to true, and any other value,
        // such as 0, maps to false.
        int ret = nativeRegisterBroadcastApp(batchName, bmCreator, tenantId);
        if (ret == -1) {
            throw new CommonException(ret, getLastErrorMessage());
        }
        return ret == 1;
    }

    /**
     * Any nonzero return becomes a CommonException carrying that code.
     */
    public static void unRegisterBroadcastApp(String batchName) throws Exception {
        int ret = nativeUnRegisterBroadcastApp(batchName);
        if (ret != 0) {
            throw new CommonException(ret, getLastErrorMessage());
        }
    }

    /**
     * createBroadcastVar
     *
     * @param batchName batchName
     * @param nodeIndex nodeIndex
     * @param ttlSec ttlSec
     * @throws Exception exception
     */
    public static void createBroadcastVar(String batchName, int nodeIndex, int ttlSec)
            throws Exception {
        checkBroadcastInitialize();
        // Zero means success; any other code becomes a BroadcastOperationException with the native
        // error text.
        int ret = nativeCreateBroadcastVar(batchName, nodeIndex, ttlSec);
        if (ret != 0) {
            throw new BroadcastOperationException(ret, getLastErrorMessage());
        }
    }

    /**
     * deleteBroadcastVar
     *
     * @param batchName batchName
     * @param timeStamp timeStamp
     * @throws Exception exception
     */
    public static void deleteBroadcastVar(String batchName, int timeStamp)
            throws Exception {
        checkBroadcastInitialize();
        // Failure is any nonzero code, reported with the native error text.
        int ret = nativeDeleteBroadcastVar(batchName, timeStamp);
        if (ret != 0) {
            throw new BroadcastOperationException(ret, getLastErrorMessage());
        }
    }

    /**
     * create Broadcast BlockBatch
     *
     * @param batchName batchName
     * @param nodeIndex nodeIndex
     * @param bmAddrs bmAddrs
     * @throws Exception exception
     */
    public static void createBroadcastBlockBatch(String batchName, int nodeIndex, long[] bmAddrs)
            throws Exception {
        checkBroadcastInitialize();
        // The block count sent to native code is the array's length.
        int ret = nativeCreateBroadcastBlockBatch(batchName, nodeIndex, bmAddrs, bmAddrs.length);
        if (ret != 0) {
            throw new BroadcastException(ret, getLastErrorMessage());
        }
    }

    /**
     * fetchBroadcastBlockBatch
     *
     * @param batchName batchName
     * @param timeStamp timeStamp
     * @param blockNum blockNum
     * @return long[]
     * @throws Exception exception
     */
    public static long[] fetchBroadcastBlockBatch(String batchName, int timeStamp, int blockNum)
            throws Exception {
        checkBroadcastInitialize();
        long[] ret = nativeFetchBroadcastBlockBatch(batchName, timeStamp, blockNum);
        // Native code signals failure with null, so no status code is available and only the error
        // text is reported.
        if (ret == null) {
            throw new BroadcastException(getLastErrorMessage());
        }
        return ret;

    }

    public static long obtainBroadcastBlockAddr(String batchName, int timeStamp, int blockIndex)
            throws Exception {
        checkBroadcastInitialize();
        long ret = nativeObtainBroadcastBlockAddr(batchName, timeStamp, blockIndex);
        // -1 is the failure sentinel, so an address of -1 can never be returned to the caller.
        if (ret == -1) {
            throw new BroadcastException(getLastErrorMessage());
        }
        return ret;
    }

    public static void releaseBroadcastBlockAddr(String batchName, int timeStamp, int blockIndex, long bmAddr)
            throws Exception {
        checkBroadcastInitialize();
        // Any nonzero status becomes a BroadcastException carrying that code.
        int ret = nativeReleaseBroadcastBlockAddr(batchName, timeStamp, blockIndex, bmAddr);
        if (ret != 0) {
            throw new BroadcastException(ret, getLastErrorMessage());
        }
    }

    public static String[] getRemoteNodeInfo(String key, String[] srcNodeIps, boolean isSrc)
            throws Exception {
        checkBroadcastInitialize();
        // The native result is returned as is, with no sentinel check.
        return nativeGetRemoteNodeInfo(key, srcNodeIps, isSrc);
    }

    public static String[] createBroadcastBlockBatchRemote(String key, String ownerIp, int timeStamp, long[] blocks,
        int base, String ip, short adPort, String res) throws Exception {
        checkBroadcastInitialize();
        String[] ret =
                nativeCreateBroadcastBlockBatchRemote(key, ownerIp, timeStamp, blocks, base, ip, adPort, res);
        // An empty array is the failure sentinel here.
        if (ret.length == 0) {
            throw new BroadcastException(getLastErrorMessage());
        }
        return ret;
    }

    public static void writeRemoteBlock(String srcIp, String dstIp, byte[] data, long pointer, String path)
            throws Exception {
        checkBroadcastInitialize();
        // Any nonzero return becomes a BroadcastOperationException with the native code.
        int ret = nativeWriteRemoteBlock(srcIp, dstIp, data, pointer, path);
        if (ret != 0) {
            throw new BroadcastOperationException(ret, getLastErrorMessage());
        }
    }

    public static byte[] readRemoteBlock(String ip, int bPort, int dPort, long len, String srcIp, byte[] res)
            throws Exception {
        checkBroadcastInitialize();
        byte[] ret = nativeReadRemoteBlock(ip, bPort, dPort, len, srcIp, res);
        // Null marks failure. On success the array from native code is returned, which may or may
        // not be the res argument.
        if (ret == null) {
            throw new BroadcastException(getLastErrorMessage());
        }
        return ret;
    }

    public static void heartBeat(
            String key, int nodeIndex, String targetIp, String protocol, boolean lastDead) throws Exception {
        // No flag check here, so a missing library raises UnsatisfiedLinkError from this call.
        int result = nativeHeartBeat(key, nodeIndex, targetIp, protocol, lastDead);
        if (result != 0) {
            // A fixed message is used; neither the native result code nor getLastErrorMessage is
            // included.
            throw new ApplicationException("Failed to send heart beat");
        }
    }

    public static void markBroadcastApplicationCompleted(String batchName) throws Exception {
        checkBroadcastInitialize();
        // Zero means success; any other code is reported with the native error text.
        int ret = nativeMarkBroadcastApplicationCompleted(batchName);
        if (ret != 0) {
            throw new BroadcastOperationException(ret, getLastErrorMessage());
        }
    }

    /**
     * Each native method is implemented by the loaded library, and the wrappers above read their
     * return values as status or sentinel.
     */
    private static native int nativeBroadcastInitialize(
        String infoIp, String infoPort, String socketPathName, int localRank);

    private static native int nativeBroadcastUninitialize();

    private static native int nativeRegisterBroadcastApp(
        String batchName, boolean bmCreator, String tenantId);

    private static native int nativeUnRegisterBroadcastApp(String batchName);

    private static native int nativeCreateBroadcastVar(String batchName, int nodeIndex, int ttlSec);

    private static native int nativeDeleteBroadcastVar(String batchName, int timeStamp);

    private static native int nativeCreateBroadcastBlockBatch(
        String batchName, int nodeIndex, long[] bmAddrs, int blockNum);

    private static native long[] nativeFetchBroadcastBlockBatch(
        String batchName, int timeStamp, int blockNum);

    private static native long nativeObtainBroadcastBlockAddr(
        String batchName, int timeStamp, int blockIndex);

    private static native int nativeReleaseBroadcastBlockAddr(
        String batchName, int timeStamp, int blockIndex, long bmAddr);

    private static native int nativeMarkBroadcastApplicationCompleted(String batchName);

    private static native String[] nativeGetRemoteNodeInfo(String key, String[] nodeIps, boolean isSrc);

    private static native String[] nativeCreateBroadcastBlockBatchRemote(String key, String ownerIp, int timeStamp,
        long[] blocks, int base, String ip, short adPort, String res);

    private static native int nativeWriteRemoteBlock(
        String srcIp, String dstIp, byte[] data, long pointer, String path);

    private static native byte[] nativeReadRemoteBlock(
        String ip, int bPort, int dPort, long len, String srcIp, byte[] res);

    private static native int nativeHeartBeat(
        String batchName, int nodeIndex, String nodeIp, String protocol, boolean lastDead);

    /**
     * Returns the native layer's text for its most recent failure; wrappers call it only after
     * detecting a failed result.
     */
    private static native String getLastErrorMessage();

    /**
     * Only logs a line; it calls no native method and does not touch the flag.
     */
    public static void main(String[] args) throws Exception {

        logger.info("NativeBroadcast.class main");
    }
}
