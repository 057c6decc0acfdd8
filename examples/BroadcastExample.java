import com.huawei.ock.ucache.broadcast.NativeBroadcast;
import com.huawei.ock.ucache.broadcast.io.OckBlockBuffer;

import java.nio.charset.StandardCharsets;

/**
 * 描述：the calling engine's part: publishes a text in a batch of two blocks and reads it back
 *
 * Arguments: info ip, info port, socket path, text.
 */
public class BroadcastExample {
    private static final String NAME = "example";

    private static final int BLOCK_NUM = 2;

    /**
     * main
     *
     * @param args info ip, info port, socket path, text
     * @throws Exception exception
     */
    public static void main(String[] args) throws Exception {
        byte[] text = args[3].getBytes(StandardCharsets.UTF_8);
        NativeBroadcast.broadcastInitialize(args[0], args[1], args[2], 0);
        NativeBroadcast.registerBroadcastApp(NAME, true, "tenant");
        NativeBroadcast.createBroadcastVar(NAME, 0, 60);

        // Writer: allocates the blocks, publishes them and writes the text into each.
        OckBlockBuffer writer = new OckBlockBuffer(NAME, text.length);
        long[] blocks = new long[BLOCK_NUM];
        for (int i = 0; i < BLOCK_NUM; i++) {
            blocks[i] = writer.unsafe.allocateMemory(text.length);
        }
        NativeBroadcast.createBroadcastBlockBatch(NAME, 0, blocks);
        for (int i = 0; i < BLOCK_NUM; i++) {
            long address = writer.mapBuffer(i, text.length);
            writer.put(text, 0, 0L, text.length);
            writer.unmapBuffer(i, address);
        }

        // Reader: fetches the batch, maps each block and reads it back.
        OckBlockBuffer reader = new OckBlockBuffer(NAME, text.length);
        long[] fetched = NativeBroadcast.fetchBroadcastBlockBatch(NAME, (int) (System.currentTimeMillis() / 1000L),
            BLOCK_NUM);
        for (int i = 0; i < fetched.length; i++) {
            byte[] read = new byte[text.length];
            reader.mapBuffer(i, text.length);
            reader.get(read, 0, 0, text.length);
            System.out.println("block " + i + ": " + new String(read, StandardCharsets.UTF_8));
            reader.unmapBuffer(i, fetched[i]);
        }

        NativeBroadcast.markBroadcastApplicationCompleted(NAME);
        NativeBroadcast.deleteBroadcastVar(NAME, (int) (System.currentTimeMillis() / 1000L));
        NativeBroadcast.unRegisterBroadcastApp(NAME);
        NativeBroadcast.broadcastUninitialize();
        for (long block : blocks) {
            writer.unsafe.freeMemory(block);
        }
    }
}
