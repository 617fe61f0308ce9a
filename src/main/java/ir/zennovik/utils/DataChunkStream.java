/*
 * Splits a string into chunks of at most 10000 characters and writes each as one writeUTF record
 * headed by its index and last index, then rebuilds the string on the reading side. Records must
 * arrive in order, and receive stops once the index equals the last index.
 */
package ir.zennovik.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataChunkStream {

    /**
     * Up to 10000 characters at three modified UTF-8 bytes each, plus the header, stays under the
     * 65535-byte writeUTF limit.
     */
    private static final int CHUNK_SIZE = 10000;

    public static void send(String data, OutputStream output) throws IOException {
        // A 25000-character string yields three chunks, sent as 0/2|, 1/2| and 2/2|.
        String[] dataChunks = DataChunkStream.split(data, CHUNK_SIZE);
        DataOutputStream dataOutput = new DataOutputStream(output);
        int i = 0;
        for (String d : dataChunks) {
            // each chunk is prefixed with "index/lastIndex|"
            dataOutput.writeUTF(i + "/" + (dataChunks.length - 1) + "|" + d);
            i++;
        }
    }

    public static String receive(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        int index, total = -1;
        int expected = 0;
        do {
            DataInputStream dis = new DataInputStream(input);
            String text = dis.readUTF();
            int separator = text.indexOf("|");
            if (separator < 0)
                throw new IOException("Malformed chunk header");
            String[] indexAndTotal = text.substring(0 ,separator).split("/");
            if (indexAndTotal.length != 2)
                throw new IOException("Malformed chunk header");
            index = Integer.parseInt(indexAndTotal[0]);
            int chunkTotal = Integer.parseInt(indexAndTotal[1]);
            // The first record fixes the total that every later record must repeat.
            if (expected == 0)
                total = chunkTotal;
            // The index must equal the number of records read so far, so a skipped, repeated or
            // reordered record fails.
            if (total < 0 || chunkTotal != total || index != expected || index > total)
                throw new IOException("Unexpected chunk sequence");
            if (text.length() - separator - 1 > CHUNK_SIZE)
                throw new IOException("Chunk exceeds maximum size");
            sb.append(text.substring(separator + 1));
            expected++;
        } while(index != total);
        return sb.toString();
    }

    private static String[] split(String data, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        // Empty data yields one empty chunk, so the receiver still gets its message.
        for (int i = 0; i < data.length(); i = i + chunkSize)
            chunks.add(data.substring(i, Math.min(data.length(), i + chunkSize)));
        if (chunks.isEmpty())
            chunks.add("");
        return chunks.toArray(String[]::new);
    }
}
