import com.solnetro.reed.solomon.PacketLossTracker;
import com.solnetro.reed.solomon.ReveReedSolomon;
import com.solnetro.reed.solomon.shard.Shard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes a text, loses rows as a lossy network would, and decodes the text back. Run after the
 * build: java -cp target/classes examples/Example.java "some text"
 */
public class Example {

    public static void main(String[] args) {
        String text = args.length > 0 ? String.join(" ", args) : "Forward error correction over a lossy network";
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        int lossPercentage = 100; // one parity row for each data row
        ReveReedSolomon rs = ReveReedSolomon.getInstance();

        Shard shard = rs.encodeParity(payload, 0, payload.length, lossPercentage);
        int dataRows = shard.getDataShardCount();
        int totalRows = shard.getTotalShardsCount();
        System.out.println("Encoded " + payload.length + " bytes into " + dataRows + " data and "
                + shard.getParityShardCount() + " parity rows of " + shard.getShardLen() + " bytes");

        // As on a receiver: rows past the shard's count never arrive, and data row 0 is lost.
        Arrays.fill(shard.getPresence(), totalRows, shard.getPresence().length, false);
        lose(shard, 0);
        byte[] out = new byte[dataRows * shard.getShardLen()];
        int length = rs.decodeParity(shard, lossPercentage, out, 0);
        System.out.println("Lost 1 of " + totalRows + " rows; decoded " + length + " bytes");
        System.out.println("Recovered: " + new String(out, 0, length, StandardCharsets.UTF_8));

        // Data row 0 is still marked lost; losing every parity row as well leaves fewer rows than
        // data rows, so nothing comes back.
        for (int row = dataRows; row < totalRows; row++) {
            lose(shard, row);
        }
        length = rs.decodeParity(shard, lossPercentage, out, 0);
        System.out.println("Lost " + (totalRows - dataRows + 1) + " of " + totalRows + " rows, more than the "
                + "parity covers; decodeParity returned " + length + ", so no text came back");

        PacketLossTracker tracker = PacketLossTracker.getInstance();
        System.out.println("Average loss: " + tracker.getAverageLoss() + ", weighted: "
                + tracker.getWeightedAverageLoss());
    }

    private static void lose(Shard shard, int row) {
        shard.getPresence()[row] = false;
        Arrays.fill(shard.getData()[row], (byte) 0);
    }
}
