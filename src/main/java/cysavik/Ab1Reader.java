/*
 * Parses an ABIF trace file into an Ab1Data holding the called sequence, four signal traces, peak
 * positions and quality bytes. The whole file is loaded into one big-endian ByteBuffer, the "ABIF"
 * magic is checked, and the root directory entry at byte 6 gives the offset and count of 28-byte
 * directory entries. The FWO_ 1 entry is read first because its base order decides which of
 * DATA9–DATA12 becomes each base's trace. Each data reader seeks to an entry's offset and restores
 * the buffer position afterwards. Tags the reader does not look for are ignored, and values it
 * never finds stay null.
 */
package cysavik;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ab1Reader {
    // ABIF format directory entry structure
    private static class DirEntry {
        /**
         * Filled by readString, so trailing spaces and NUL padding are trimmed off before the tag
         * is compared with names like "PBAS".
         */
        String tagName;      // 4 bytes ASCII
        int tagNumber;       // 4 bytes
        short elementTypeCode; // 2 bytes
        short elementSize;   // 2 bytes
        /**
         * The readers use this count, not dataSize, to size their arrays, so a count of 0 yields
         * an empty result.
         */
        int numElements;     // 4 bytes
        int dataSize;        // 4 bytes
        /**
         * Absolute byte position in the file; for FWO_ with dataSize of 4 or less, readFWOData
         * treats these four bytes as the data itself.
         */
        int dataOffset;      // 4 bytes
        int extra;           // 4 bytes
    }
    
    // Structure to hold parsed AB1 data
    public static class Ab1Data {
        /**
         * Each of these fields stays null if its tag is absent from the directory.
         */
        private String sequence;
        private int[] traceA;
        private int[] traceC;
        private int[] traceG;
        private int[] traceT;
        private int[] peakPositions;
        private byte[] qualityScores;
        private String fileName;
        
        public Ab1Data(String fileName) {
            this.fileName = fileName;
        }
        
        // Getters and setters
        public String getSequence() { return sequence; }
        public void setSequence(String sequence) { this.sequence = sequence; }
        
        public int[] getTraceA() { return traceA; }
        public void setTraceA(int[] traceA) { this.traceA = traceA; }
        
        public int[] getTraceC() { return traceC; }
        public void setTraceC(int[] traceC) { this.traceC = traceC; }
        
        public int[] getTraceG() { return traceG; }
        public void setTraceG(int[] traceG) { this.traceG = traceG; }
        
        public int[] getTraceT() { return traceT; }
        public void setTraceT(int[] traceT) { this.traceT = traceT; }
        
        public int[] getPeakPositions() { return peakPositions; }
        public void setPeakPositions(int[] peakPositions) { this.peakPositions = peakPositions; }
        
        public byte[] getQualityScores() { return qualityScores; }
        public void setQualityScores(byte[] qualityScores) { this.qualityScores = qualityScores; }
        
        public String getFileName() { return fileName; }
    }
    
    /**
     * Read an AB1 file and parse its contents
     * @param file The AB1 file to read
     * @return Parsed Ab1Data object containing all extracted information
     * @throws IOException If file cannot be read or is not valid AB1 format
     */
    public static Ab1Data readAb1File(File file) throws IOException {
        // The file name is kept for display and for the IOException messages thrown below.
        Ab1Data data = new Ab1Data(file.getName());
        
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
            buffer.order(ByteOrder.BIG_ENDIAN); // AB1 files use big-endian
            
            // Read entire file into buffer
            raf.getChannel().read(buffer);
            // Flip sets the limit to the bytes actually read and rewinds to 0, so the magic check
            // starts at the file's first byte.
            buffer.flip();
            
            // Header: magic (4) + version (2) + root directory entry (28)
            if (buffer.remaining() < 34) {
                throw new IOException("Not a valid AB1 file: " + file.getName());
            }
            
            // Check ABIF magic number at position 0
            String magic = readString(buffer, 4);
            if (!"ABIF".equals(magic)) {
                throw new IOException("Not a valid AB1 file: " + file.getName());
            }
            
            // Skip version (2 bytes)
            buffer.getShort();
            
            // Read root directory entry at position 6
            DirEntry root = readDirEntry(buffer);
            // The root's elements are the directory entries themselves, 28 bytes each; for
            // example, 50 entries at offset 128 must end by byte 1528, within the buffer limit.
            checkDataRange(buffer, root, 28);
            
            // Navigate to directory contents
            buffer.position(root.dataOffset);
            List<DirEntry> entries = new ArrayList<>();
            
            // Read all directory entries
            for (int i = 0; i < root.numElements; i++) {
                // Each call consumes exactly 28 bytes, so entries are read back to back from
                // root.dataOffset.
                DirEntry entry = readDirEntry(buffer);
                entries.add(entry);
            }
            
            // Find and process important tags
            String fwo = null;
            
            // First, find the base order (FWO_)
            for (DirEntry entry : entries) {
                if ("FWO_".equals(entry.tagName) && entry.tagNumber == 1) {
                    // With 4 bytes or less the base order is stored inline in the entry, so no
                    // range in the buffer needs checking.
                    if (entry.dataSize > 4) {
                        checkDataRange(buffer, entry, 1);
                    }
                    fwo = readFWOData(buffer, entry);
                    break;
                }
            }
            
            // The fallback means DATA9 to DATA12 become A, T, C and G in that order.
            if (fwo == null || fwo.length() < 4) {
                fwo = "ATCG"; // Default order if FWO not found
            }
            
            // Process other data tags
            Map<Integer, int[]> traces = new HashMap<>();
            
            for (DirEntry entry : entries) {
                // A later entry with the same name and number overwrites the value set by an
                // earlier one, since each case calls the setter again.
                switch (entry.tagName) {
                    case "PBAS":
                        if (entry.tagNumber == 2) {
                            checkDataRange(buffer, entry, 1);
                            data.setSequence(readSequenceData(buffer, entry));
                        }
                        break;
                        
                    case "DATA":
                        // Traces are DATA9-DATA12, parsed according to FWO
                        if (entry.tagNumber >= 9 && entry.tagNumber <= 12) {
                            // The range check uses the element width from the entry; for example,
                            // 10000 elements of size 2 at offset 5000 must end by byte 25000.
                            checkDataRange(buffer, entry, elementUnit(entry));
                            int[] trace = readTraceData(buffer, entry);
                            traces.put(entry.tagNumber, trace);
                        }
                        break;
                        
                    case "PLOC":
                        if (entry.tagNumber == 2) {
                            checkDataRange(buffer, entry, elementUnit(entry));
                            data.setPeakPositions(readPeakPositions(buffer, entry));
                        }
                        break;
                        
                    case "PCON":
                        if (entry.tagNumber == 2) {
                            checkDataRange(buffer, entry, 1);
                            data.setQualityScores(readQualityScores(buffer, entry));
                        }
                        break;
                }
            }
            
            // Assign traces according to FWO order
            // DATA9-12 contain traces in order specified by FWO
            for (int i = 0; i < 4 && i < fwo.length(); i++) {
                char base = fwo.charAt(i);
                int[] trace = traces.get(9 + i);
                if (trace != null) {
                    switch (base) {
                        case 'A': data.setTraceA(trace); break;
                        case 'C': data.setTraceC(trace); break;
                        case 'G': data.setTraceG(trace); break;
                        case 'T': data.setTraceT(trace); break;
                    }
                }
            }
        }
        
        return data;
    }
    
    /**
     * The end is computed in long arithmetic so a large offset plus count cannot wrap to a small
     * int and pass the check; the error names the tag with its number, such as DATA9.
     */
    private static void checkDataRange(ByteBuffer buffer, DirEntry entry, int bytesPerElement) throws IOException {
        long end = (long) entry.dataOffset + (long) entry.numElements * bytesPerElement;
        if (entry.dataOffset < 0 || entry.numElements < 0 || end > buffer.limit()) {
            throw new IOException("Invalid data range for tag " + entry.tagName + entry.tagNumber);
        }
    }
    
    /**
     * Sizes 4 and 2 map to themselves, and any other element size is treated as one byte per
     * element.
     */
    private static int elementUnit(DirEntry entry) {
        return entry.elementSize == 4 ? 4 : (entry.elementSize == 2 ? 2 : 1);
    }
    
    /**
     * Reads the fields in file order at the current position: 4 + 4 + 2 + 2 + 4 + 4 + 4 + 4 = 28
     * bytes, advancing the buffer past the entry.
     */
    private static DirEntry readDirEntry(ByteBuffer buffer) {
        DirEntry entry = new DirEntry();
        entry.tagName = readString(buffer, 4);
        entry.tagNumber = buffer.getInt();
        entry.elementTypeCode = buffer.getShort();
        entry.elementSize = buffer.getShort();
        entry.numElements = buffer.getInt();
        entry.dataSize = buffer.getInt();
        entry.dataOffset = buffer.getInt();
        entry.extra = buffer.getInt();
        return entry;
    }
    
    /**
     * Uses the platform default charset; trim removes leading and trailing characters up to
     * U+0020, which includes NUL.
     */
    private static String readString(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes).trim();
    }
    
    /**
     * Reads one byte per element and strips NUL characters anywhere in the result, not only at the
     * ends.
     */
    private static String readSequenceData(ByteBuffer buffer, DirEntry entry) {
        int originalPos = buffer.position();
        buffer.position(entry.dataOffset);
        
        byte[] seqBytes = new byte[entry.numElements];
        buffer.get(seqBytes);
        
        buffer.position(originalPos);
        return new String(seqBytes).replaceAll("\\x00", ""); // Remove null chars
    }
    
    /**
     * A 2-byte sample is masked to 0–65535, so bytes FF FE give 65534 rather than -2; 4-byte
     * samples are kept signed. For any other element size no bytes are read and the array stays
     * all zeros.
     */
    private static int[] readTraceData(ByteBuffer buffer, DirEntry entry) {
        int originalPos = buffer.position();
        buffer.position(entry.dataOffset);
        
        int[] trace = new int[entry.numElements];
        for (int i = 0; i < entry.numElements; i++) {
            if (entry.elementSize == 2) {
                // 16-bit values
                trace[i] = buffer.getShort() & 0xFFFF; // Convert to unsigned
            } else if (entry.elementSize == 4) {
                // 32-bit signed integers
                trace[i] = buffer.getInt();
            }
        }
        
        buffer.position(originalPos);
        return trace;
    }
    
    /**
     * Decoded the same way as the trace data, one unsigned 16-bit or signed 32-bit value per peak.
     */
    private static int[] readPeakPositions(ByteBuffer buffer, DirEntry entry) {
        int originalPos = buffer.position();
        buffer.position(entry.dataOffset);
        
        int[] positions = new int[entry.numElements];
        for (int i = 0; i < entry.numElements; i++) {
            if (entry.elementSize == 2) {
                // 16-bit values
                positions[i] = buffer.getShort() & 0xFFFF; // Convert to unsigned
            } else if (entry.elementSize == 4) {
                // 32-bit values
                positions[i] = buffer.getInt();
            }
        }
        
        buffer.position(originalPos);
        return positions;
    }
    
    /**
     * The raw bytes are returned as Java signed bytes, so values above 127 read as negative unless
     * callers mask them.
     */
    private static byte[] readQualityScores(ByteBuffer buffer, DirEntry entry) {
        int originalPos = buffer.position();
        buffer.position(entry.dataOffset);
        
        byte[] scores = new byte[entry.numElements];
        buffer.get(scores);
        
        buffer.position(originalPos);
        return scores;
    }
    
    /**
     * The original position is restored only in the branch that moves the buffer; the inline
     * branch never moves it.
     */
    private static String readFWOData(ByteBuffer buffer, DirEntry entry) {
        int originalPos = buffer.position();
        
        // If data size <= 4 bytes, it's stored directly in dataOffset
        if (entry.dataSize <= 4) {
            // Read the bytes from dataOffset field
            ByteBuffer tempBuffer = ByteBuffer.allocate(4);
            // Writing the offset field back out big-endian returns its four bytes in the order
            // they had in the file.
            tempBuffer.order(ByteOrder.BIG_ENDIAN);
            tempBuffer.putInt(entry.dataOffset);
            tempBuffer.flip();
            
            // Copies at most four bytes and never fewer than zero; for example, numElements of 4
            // copies all four, while a negative count yields an empty string and the caller falls
            // back to "ATCG".
            byte[] bytes = new byte[Math.max(0, Math.min(entry.numElements, tempBuffer.remaining()))];
            tempBuffer.get(bytes, 0, Math.min(bytes.length, tempBuffer.remaining()));
            return new String(bytes).replaceAll("\\x00", "");
        } else {
            // Data stored at offset
            buffer.position(entry.dataOffset);
            byte[] bytes = new byte[entry.numElements];
            buffer.get(bytes);
            buffer.position(originalPos);
            return new String(bytes).replaceAll("\\x00", "");
        }
    }
    
    /**
     * Reads a fixed relative path and prints 0 for any trace that was not found.
     */
    public static void main(String[] args) throws IOException {
        // Test with our demo file
        File testFile = new File("demodata/13.P-F.10144028.W01368B01.D08.ab1");
        
        if (testFile.exists()) {
            Ab1Data data = readAb1File(testFile);
            System.out.println("Sequence: " + data.getSequence());
            System.out.println("Trace A length: " + (data.getTraceA() != null ? data.getTraceA().length : 0));
            System.out.println("Trace C length: " + (data.getTraceC() != null ? data.getTraceC().length : 0));
            System.out.println("Trace G length: " + (data.getTraceG() != null ? data.getTraceG().length : 0));
            System.out.println("Trace T length: " + (data.getTraceT() != null ? data.getTraceT().length : 0));
        } else {
            System.err.println("Test file not found: " + testFile.getAbsolutePath());
        }
    }
}
