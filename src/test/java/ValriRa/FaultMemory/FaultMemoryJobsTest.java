package ValriRa.FaultMemory;

import static ValriRa.Results.at;
import static ValriRa.Results.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import asam.d.MCDResult;
import dserver.DServer;
import dserver.Ecu;

public class FaultMemoryJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final DServer server = new DServer(new PrintStream(new ByteArrayOutputStream()));
	private String ecuFile;

	@Before
	public void writeFaultMemory() throws Exception
	{
		File file = folder.newFile("ecu.txt");
		// Status 0x09 sets bits 0 (TF) and 3 (CDTC), 0x08 sets only bit 3, and 0x01 sets only bit
		// 0; the fields after the status are OCC, FP, ODO and TEMP.
		Files.write(file.toPath(), Arrays.asList(
				"primary 0x123456 0x09 3 0x1F 12345.6 21.5",
				"primary 0x654321 0x08 1 0x02 20010.0 -5.25",
				"mirror  0x111111 0x01 2 0x10 9000.0 40.0"));
		ecuFile = file.getPath();
	}

	private MCDResult run(String job, String... input) throws Exception
	{
		List<String> args = new ArrayList<String>(Arrays.asList(job, "--ecu", ecuFile));
		args.addAll(Arrays.asList(input));
		return server.run(args.toArray(new String[0]));
	}

	private List<Long> dtcs(List<Ecu.Entry> memory)
	{
		List<Long> dtcs = new ArrayList<Long>();
		for (Ecu.Entry entry : memory)
		{
			dtcs.add(entry.dtc);
		}
		return dtcs;
	}

	@Test
	public void clearDtcClearsStoredGroupAndReportsUnknownOne() throws Exception
	{
		// The server keeps the job instance, so the second run must report its own failure too.
		for (int run = 0; run < 2; run++)
		{
			// Each run reloads the file into a new Ecu, so 0x123456 is there and is removed again,
			// while 0x999999 matches no entry and the ECU answers 0x31, requestOutOfRange.
			MCDResult result = run("ValriRa.FaultMemory.JobClearDtc", "GODTC_EOP=0x123456,0x999999");

			assertEquals(Arrays.asList(0x654321L), dtcs(server.ecu.primary));
			assertEquals(1L, at(result, "Dtc_Error").getValue().getUint32());
			assertEquals(0x999999L, at(result, "Dtc_Error", "0", "DTC").getValue().getUint32());
			assertEquals("Negative Response: requestOutOfRange", at(result, "Dtc_Error", "0", "DTC").getError().getCodeDescription());
		}
	}

	@Test
	public void clearDtcWithoutGroupsEmptiesPrimaryMemory() throws Exception
	{
		// An empty value gives GODTC_EOP no items, since fill splits nothing. The ECU clears all
		// of primary memory only for group 0xFFFFFF and never touches mirror memory in this
		// service.
		MCDResult result = run("ValriRa.FaultMemory.JobClearDtc", "GODTC_EOP=");

		assertTrue(server.ecu.primary.isEmpty());
		assertEquals(Arrays.asList(0x111111L), dtcs(server.ecu.mirror));
		// With no failed DTC, the result carries no response at all.
		assertEquals(0L, result.getResponses().getCount());
	}

	@Test
	public void faultMemoryByStatusMaskWithExtendedData() throws Exception
	{
		// DTCSM=1,0,... is mask 0x01: 0x09 & 0x01 is nonzero and 0x08 & 0x01 is zero, so only
		// 0x123456 is reported.
		MCDResult result = run("ValriRa.FaultMemory.JobFaultMemory", "SF=ReportDTCByStatusByte", "DTCSM=1,0,0,0,0,0,0,0", "ED=True");

		assertEquals(1L, at(result, "DTCAEDR").getValue().getUint32());
		assertEquals(0x123456L, at(result, "DTCAEDR", "0", "DTCAS", "DTC").getValue().getUint32());
		assertEquals("1", text(result, "DTCAEDR", "0", "DTCAS", "DTCSB", "TF"));
		assertEquals("0", text(result, "DTCAEDR", "0", "DTCAS", "DTCSB", "TFTOC"));
		assertEquals("1", text(result, "DTCAEDR", "0", "DTCAS", "DTCSB", "CDTC"));
		String[][] records = { { "OCC", "Occurrence counter", "3", "" }, { "FP", "Fault path", "0x1F", "" },
				{ "ODO", "Odometer", "12345.6", "km" }, { "TEMP", "Temperature", "21.50", "degC" } };
		assertEquals(records.length, at(result, "DTCAEDR", "0", "EDR").getValue().getUint32());
		for (int i = 0; i < records.length; i++)
		{
			String item = Integer.toString(i);
			assertEquals(Arrays.asList(records[i]), Arrays.asList(text(result, "DTCAEDR", "0", "EDR", item, "SN"),
					text(result, "DTCAEDR", "0", "EDR", item, "LN"), text(result, "DTCAEDR", "0", "EDR", item, "V"),
					text(result, "DTCAEDR", "0", "EDR", item, "U")));
		}
	}

	@Test
	public void faultMemoryReadsMirrorMemory() throws Exception
	{
		// Mask 1,0,0,1 is 0x09, which the mirror entry's status 0x01 meets; V of record 0 is that
		// entry's occurrence count, 2.
		MCDResult result = run("ValriRa.FaultMemory.JobFaultMemory", "SF=ReportMirrorMemoryDTCByStatusMask", "DTCSM=1,0,0,1,0,0,0,0",
				"ED=True");

		assertEquals(1L, at(result, "DTCAEDR").getValue().getUint32());
		assertEquals(0x111111L, at(result, "DTCAEDR", "0", "DTCAS", "DTC").getValue().getUint32());
		assertEquals("2", text(result, "DTCAEDR", "0", "EDR", "0", "V"));
	}

	@Test
	public void faultMemoryReportsSupportedDtcsWithoutExtendedData() throws Exception
	{
		// ReportSupportedDTC ignores the mask and lists every primary entry in file order, so item
		// 1 is 0x654321; ED=False leaves both EDR fields empty.
		MCDResult result = run("ValriRa.FaultMemory.JobFaultMemory", "SF=ReportSupportedDTC", "ED=False");

		assertEquals(2L, at(result, "DTCAEDR").getValue().getUint32());
		assertEquals(0x654321L, at(result, "DTCAEDR", "1", "DTCAS", "DTC").getValue().getUint32());
		assertEquals(0L, at(result, "DTCAEDR", "0", "EDR").getValue().getUint32());
		assertEquals(0L, at(result, "DTCAEDR", "1", "EDR").getValue().getUint32());
	}

	@Test
	public void faultMemoryWithUnknownSubfunctionEndsWithError() throws Exception
	{
		MCDResult result = run("ValriRa.FaultMemory.JobFaultMemory", "SF=ReportAll", "ED=False");

		assertEquals("Unknown subfunction: ReportAll", result.getError().getCodeDescription());
	}
}
