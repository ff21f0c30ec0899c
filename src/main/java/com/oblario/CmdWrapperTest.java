/*
 * Runs an end-to-end check of the pipeline from a main method. It writes a one-sequence temporary
 * FASTA query, runs a two-thread BLASTP pipeline against a bundled resource file, and prints the
 * result. On success it also prints the output's line count, then deletes both files. Any
 * exception is printed, and the completion banner still follows.
 */
package com.oblario;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class CmdWrapperTest {
	public static void main(String[] args) {
		System.out.println("=== Testing CMD /C Wrapper ===");

		try {
			// Create a test query file
			Path testQuery = Files.createTempFile("test_query", ".fa");
			Files.write(testQuery, ">test\nMKQHKAMIVALIVICITAVVAALVTRKDLCEVHIRTGQTEVAVFTAYESE\n".getBytes());

			System.out.println("Created test query: " + testQuery);

			// Test basic Diamond pipeline
			DiamondPipeline pipeline = new DiamondPipeline()
					.setThreads(2)
					.setVerbose(true);

			// Use the resource file path
			String resourcePath = "src/main/resources/demo_AcoPep.fa";
			// Relative to the working directory; it is deleted afterwards, so an existing file
			// with this name is lost.
			String outputPath = "test_cmd_output.txt";

			System.out.println("Testing pipeline with cmd /c wrapper...");
			boolean success = pipeline.runPipeline(
					resourcePath,
					testQuery.toString(),
					outputPath,
					SequenceAligner.AlignmentMode.BLASTP);

			System.out.println("Pipeline result: " + (success ? "SUCCESS" : "FAILED"));

			if (success && Files.exists(Paths.get(outputPath))) {
				long lines;
				try (Stream<String> lineStream = Files.lines(Paths.get(outputPath))) {
					lines = lineStream.count();
				}
				System.out.println("Output file created with " + lines + " lines");
			}

			// Cleanup
			Files.deleteIfExists(testQuery);
			// Skipped if any earlier step throws, which leaves the temporary query and output
			// behind.
			Files.deleteIfExists(Paths.get(outputPath));

		} catch (Exception e) {
			System.err.println("Test failed: " + e.getMessage());
			e.printStackTrace();
		}

		System.out.println("=== Test Complete ===");
	}
}
