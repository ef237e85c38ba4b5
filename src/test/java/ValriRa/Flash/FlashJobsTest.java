package ValriRa.Flash;

import static ValriRa.Results.at;
import static ValriRa.Results.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import asam.d.MCDResult;
import dserver.DServer;

public class FlashJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final DServer server = new DServer(new PrintStream(new ByteArrayOutputStream()));

	/** A file of size random bytes, the data of a segment. */
	private String segment(int size) throws Exception
	{
		byte[] data = new byte[size];
		// Seeding with the size makes equal sizes give equal bytes.
		new Random(size).nextBytes(data);
		File file = folder.newFile();
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	private static byte[] bytes(String file) throws Exception
	{
		return Files.readAllBytes(Paths.get(file));
	}

	private void flashTwoBlocks(String job) throws Exception
	{
		// Code lands at 0 + 0x1000 and Data at 0x80000 + 0x200 = 0x80200.
		String code = segment(300), data = segment(1000);
		MCDResult result = server.run("ValriRa.Flash." + job, "--session", "Session", "--block", "Code", "0", "--segment", "Boot", "0x1000",
				code, "--block", "Data", "0x80000", "--segment", "Calibration", "0x200", data);

		assertEquals(0L, at(result, "sys_Rcode").getValue().getUint32());
		assertEquals(">>> Finished: " + job + " <<<", text(result, "sys_message"));
		assertArrayEquals(bytes(code), server.ecu.flash.get(0x1000L));
		assertArrayEquals(bytes(data), server.ecu.flash.get(0x80200L));
	}

	@Test
	public void kwp2000JobFlashesEveryBlockAtItsOffset() throws Exception
	{
		flashTwoBlocks("DTS_14230_FlashJavaJob");
	}

	@Test
	public void udsJobFlashesEveryBlockAtItsOffset() throws Exception
	{
		flashTwoBlocks("DTS_15765_FlashJavaJob");

		// Progress is cleared at the start of every run, so this is the last report of this run.
		assertEquals(Short.valueOf((short) 100), server.progress.get(server.progress.size() - 1));
	}

	@Test
	public void udsJobWrapsBlockSequenceCounter() throws Exception
	{
		// 300 * 0x80 + 5 = 38405 bytes. With at most 0x80 bytes per TransferData, that is at least
		// 301 transfers, so the counter, starting at 1 and masked to 0xFF, wraps to 0, and the ECU
		// rejects any other BSC with 0x73.
		String data = segment(300 * 0x80 + 5);
		MCDResult result = server.run("ValriRa.Flash.DTS_15765_FlashJavaJob", "--session", "Session", "--block", "Code", "0", "--segment",
				"Large", "0", data);

		assertEquals(0L, at(result, "sys_Rcode").getValue().getUint32());
		assertArrayEquals(bytes(data), server.ecu.flash.get(0L));
	}

	@Test
	public void segmentOutsideFlashAreaFails() throws Exception
	{
		String data = segment(0x100);
		// 0xFFFF80 + 0x100 = 0x1000080, which exceeds the flash size of 0x1000000, so
		// RequestDownload gets 0x31 before any data moves.
		String[] session = { "--session", "Session", "--block", "Code", "0xFFFF80", "--segment", "Boot", "0", data };
		String[][] expected = {
				{ "DTS_15765_FlashJavaJob", "Error during requestDownload: Service execution of RequestDownload failed. "
						+ "Negative response code: 0x31 requestOutOfRange" },
				{ "DTS_14230_FlashJavaJob", "downloadData/RequestDownload: service execution failed." } };
		// Both jobs share one server, but each run builds a new Ecu, so the flash map starts empty
		// for each job.
		for (String[] job : expected)
		{
			String[] args = new String[session.length + 1];
			args[0] = "ValriRa.Flash." + job[0];
			System.arraycopy(session, 0, args, 1, session.length);
			MCDResult result = server.run(args);

			assertEquals(1L, at(result, "sys_Rcode").getValue().getUint32());
			assertEquals(job[1], text(result, "sys_message"));
			assertTrue(server.ecu.flash.isEmpty());
		}
	}

	@Test
	public void kwp2000JobFailsWhenSegmentDataCannotBeRead() throws Exception
	{
		// The file is never created, so the segment's data cannot be read.
		String missing = new File(folder.getRoot(), "missing.dat").getPath();
		MCDResult result = server.run("ValriRa.Flash.DTS_14230_FlashJavaJob", "--session", "Session", "--block", "Code", "0", "--segment",
				"Boot", "0", missing);

		assertEquals(1L, at(result, "sys_Rcode").getValue().getUint32());
		assertEquals("Cannot read the data of segment Boot from " + missing, text(result, "sys_message"));
	}

	@Test
	public void udsJobReportsFailedTransferOfEmptySegment() throws Exception
	{
		MCDResult result = server.run("ValriRa.Flash.DTS_15765_FlashJavaJob", "--session", "Session", "--block", "Code", "0", "--segment",
				"Empty", "0", segment(0));

		assertEquals(1L, at(result, "sys_Rcode").getValue().getUint32());
	}
}
