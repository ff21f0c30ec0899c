/*
 * Reads a file in fixed-size byte blocks (12 KiB by default) through a RandomAccessFile and
 * decodes each block with a charset detected once, when the reader is built. The constructor opens
 * the handle, works out how many blocks the file spans and detects the charset. The three read
 * methods each seek to a block offset on that shared handle before decoding. getBlockLineStart
 * instead streams the whole file separately to record running line counts at block boundaries, and
 * close releases the random-access handle.
 */
package brasalor.GUIexcutors.BioFileViewer.Editor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import sybeLia.FileReader.CharsetDetector;

public class FileBlockReader {
	public long getFileLength() {
		return fileLength;
	}
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
	public File getInFile() {
		return inFile;
	}
	public void setInFile(File inFile) {
		this.inFile = inFile;
	}
	public long getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(long blockSize) {
		this.blockSize = blockSize;
	}

	private long fileLength; 

	private RandomAccessFile raf;
	private long blockSize = 1024L*12;
	private byte[] blockBytes = new byte[(int)blockSize];
	private byte[] blockBytesWithAdj = new byte[(int)blockSize*3];
	private int blockCount = 0;
	private File inFile;
	private Charset dectedCharSet;
	public int getBlockCount() {
		return blockCount;
	}
	public FileBlockReader(File inFile ) throws FileNotFoundException {
		this.inFile = inFile; 
		fileLength= inFile.length();
		raf = new RandomAccessFile(inFile, "r");

		// Ceiling division: for a 30000-byte file, 30000/12288 gives 2 full blocks, and the
		// 5424-byte remainder adds a third. An empty file gets 0 blocks, so every readBlock call
		// returns null.
		blockCount = (int)(fileLength/blockSize + (fileLength%blockSize>0?1:0));
		CharsetDetector cd = new CharsetDetector();
		dectedCharSet = cd.detectCharset(inFile);
	}
 

	/**
	 * Returns null for an index outside [0, blockCount) or when no bytes are read. The last block
	 * may decode from fewer than blockSize bytes.
	 */
	public String readBlock(int blockNum) throws IOException {
		if(blockNum<0 || blockNum>=blockCount) {
			return null;
		}
		raf.seek(blockSize*blockNum);
		int readLen = raf.read(blockBytes);
		if(readLen>0) {
			return new String(blockBytes,0,readLen,dectedCharSet);
		}else {
			return null;
		}
	}
	

	/**
	 * Starts one block before blockNum, or at offset 0 when blockNum is 0 or less, and reads up to
	 * three consecutive blocks. For block 0 the entries are blocks 0, 1 and 2. Entries past the
	 * end of the file stay null.
	 */
	public String[] readBlockTuple(int blockNum) throws IOException {
		if((blockNum-1)<0) {
			raf.seek(0);
		}else {
			raf.seek(blockSize*(blockNum-1));
		}
		
		String[] threeBlock = new String[3];
		
		for(int i = 0;i<3;i++) {
			int readLen = raf.read(blockBytes);
			if(readLen>0) { 
				threeBlock[i] = new String(blockBytes,0,readLen,dectedCharSet);

			}
		} 
		return threeBlock;
	}
	

	/**
	 * Uses the same start offset as readBlockTuple but reads up to three blocks into one buffer,
	 * so they decode as a single string.
	 */
	public String readBlockWithAdjacent(int blockNum) throws IOException {
		if((blockNum-1)<0) {
			raf.seek(0);
		}else {
			raf.seek(blockSize*(blockNum-1));
		}
		int readLen = raf.read(blockBytesWithAdj);
		if(readLen>0) {
			return new String(blockBytesWithAdj,0,readLen,dectedCharSet);
		}else {
			return null;
		}
	}
	
	public void process() throws IOException {
		System.err.println(fileLength);
		System.err.println(fileLength/blockSize );
		System.err.println("========================");
		System.err.println(readBlock(0).length());
		System.err.println(readBlock(1).length());
		System.err.println(readBlock(2).length());
	}
	public void close() throws IOException {
		if(raf!=null) {
			raf.close();
		}
	}
	
	/**
	 * Entry 0 is 0, and entry k holds the line count reached after k blocks, so the array has
	 * blockCount+1 slots. An empty file returns just [0]. The count runs through the whole file in
	 * one pass.
	 */
	public int[] getBlockLineStart() throws FileNotFoundException, IOException {
		System.err.println("...Counting Line Number...");
		int[] lineNum = new int[getBlockCount()+1];
		BufferedInputStream fis =new BufferedInputStream(new FileInputStream(inFile)) ;

		byte[] bulkByte= new byte[(int)blockSize];
		int curLineNum = 0;
		int curBlockIndex = 0;
		lineNum[curBlockIndex++] = curLineNum;
		
		// preChar carries over between blocks, so a CR at the end of one block and an LF at the
		// start of the next still count as a single break.
		char preChar = ' ';
		int readLen = 0;
		while((readLen = fis.read(bulkByte))!=-1) { 
			char[] charArr = new String(bulkByte,0,readLen,dectedCharSet).toCharArray(); 
			for(char curChar:charArr) {
				// CRLF counts once: the CR increments the count and the LF that follows is
				// skipped, while a lone CR or a lone LF each count one line.
				if(curChar=='\n') {
					if(preChar!='\r') {
						curLineNum++;
					}
				}else if(curChar=='\r') {
					curLineNum++;
				}
				preChar = curChar;
			}
			// 13 and 10 are CR and LF. For a block "a\nb\n", the count reaches 2 and the block
			// ends with LF, so 1 is stored.
			if(charArr[charArr.length-1]==13 || charArr[charArr.length-1]==10) {
				lineNum[curBlockIndex++] = curLineNum-1;
			}else {
				lineNum[curBlockIndex++] = curLineNum;
			}
			
		} 
		fis.close(); 
		System.err.println("...Finished...");
		return lineNum;
	}
	
	
	
	/**
	 * Runs only the line count on a fixed local path.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		File inFile = new File("C:\\Users\\user\\Desktop\\blast.pairwise");
		FileBlockReader fbr = new FileBlockReader(inFile);
		fbr.getBlockLineStart();
	}


}
