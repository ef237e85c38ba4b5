// Stand-in for the ECU (a device): a simulated ECU with a primary and a mirror fault memory and a
// flash area, answering the services of the database from its state and the request.
package dserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import asam.d.MCDException;

public class Ecu
{
	/** The flash area: addresses 0 to FLASH_SIZE - 1. */
	static final long FLASH_SIZE = 0x1000000L;
	/** The most data bytes one TransferData may carry. */
	static final int BLOCK_LENGTH = 0x80;
	/** A status mask that reports every entry. */
	private static final int ALL = -1;

	/** A fault memory entry: the DTC number, its status byte and its extended data. */
	public static class Entry
	{
		public final long dtc;
		final int status;
		final long occurrences, faultPath;
		final double odometer;
		final float temperature;

		Entry(long dtc, int status, long occurrences, long faultPath, double odometer, float temperature)
		{
			this.dtc = dtc;
			this.status = status;
			this.occurrences = occurrences;
			this.faultPath = faultPath;
			this.odometer = odometer;
			this.temperature = temperature;
		}

		@Override
		public String toString()
		{
			return String.format("0x%06X status 0x%02X OCC %d FP 0x%X ODO %s TEMP %s", dtc, status, occurrences, faultPath, odometer,
					temperature);
		}
	}

	/** A negative response with its code; the message is the code's name. */
	static class NegativeResponse extends Exception
	{
		final int code;

		NegativeResponse(int code)
		{
			super(codeName(code));
			this.code = code;
		}

		private static String codeName(int code)
		{
			switch (code)
			{
				case 0x11: return "serviceNotSupported";
				case 0x22: return "conditionsNotCorrect";
				case 0x24: return "requestSequenceError";
				case 0x31: return "requestOutOfRange";
				case 0x71: return "transferDataSuspended";
				case 0x73: return "wrongBlockSequenceCounter";
				default: return String.format("0x%02X", code);
			}
		}
	}

	final String name;
	private final boolean uds;
	public final List<Entry> primary = new ArrayList<Entry>(), mirror = new ArrayList<Entry>();
	/** The regions written into the flash area, by start address. */
	public final Map<Long, byte[]> flash = new TreeMap<Long, byte[]>();
	/** The bytes of the open download, or null. */
	private ByteArrayOutputStream download;
	private long downloadAddress, downloadSize;
	private int blockSequenceCounter;

	Ecu(String name)
	{
		this.name = name;
		this.uds = name.equals(Database.UDS);
	}

	/** Loads fault memory entries, one a line: primary|mirror DTC status OCC FP ODO TEMP. */
	void load(Path file) throws IOException
	{
		for (String line : Files.readAllLines(file))
		{
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			if (f[0].isEmpty())
			{
				continue;
			}
			if (f.length != 7 || !f[0].matches("primary|mirror"))
			{
				throw new IOException(file + ": not a fault memory entry: " + line);
			}
			(f[0].equals("primary") ? primary : mirror).add(new Entry(Value.parse(f[1]), (int) Value.parse(f[2]), Value.parse(f[3]),
					Value.parse(f[4]), Double.parseDouble(f[5]), Float.parseFloat(f[6])));
		}
	}

	void print(PrintStream out)
	{
		out.println("ECU " + name + " after the job:");
		for (Entry entry : primary)
		{
			out.println("  primary " + entry);
		}
		for (Entry entry : mirror)
		{
			out.println("  mirror " + entry);
		}
		for (Map.Entry<Long, byte[]> region : flash.entrySet())
		{
			CRC32 crc = new CRC32();
			crc.update(region.getValue());
			out.printf("  region 0x%06X length %d CRC-32 0x%08X%n", region.getKey(), region.getValue().length, crc.getValue());
		}
	}

	/** Answers a service: fills the positive response, or throws the negative one. */
	void answer(String service, Params request, Params response) throws MCDException, NegativeResponse
	{
		switch (service)
		{
			case "ClearDiagnosticInformation":
				long group = uint32(request, "GODTC");
				if (group == 0xFFFFFFL)
				{
					primary.clear();
				}
				else
				{
					primary.remove(find(primary, group));
				}
				break;
			case "ReportDTCByStatusMask":
				report(primary, statusMask(request), response);
				break;
			case "ReportMirrorMemoryDTCByStatusMask":
				report(mirror, statusMask(request), response);
				break;
			case "ReportSupportedDTC":
				report(primary, ALL, response);
				break;
			case "ReportDTCExtendedDataRecordByDTCNumber":
				extendedData(primary, request, response);
				break;
			case "ReportMirrorMemoryDTCExtendedDataRecordByDTCNumber":
				extendedData(mirror, request, response);
				break;
			case "RequestDownload":
				requestDownload(uint32(request, "MA"), uint32(request, "UCMS"), response);
				break;
			case "TransferData":
				transferData(request);
				break;
			case "RequestTransferExit":
				if (download == null || download.size() != downloadSize)
				{
					throw new NegativeResponse(0x24);
				}
				flash.put(downloadAddress, download.toByteArray());
				download = null;
				break;
			default:
				throw new NegativeResponse(0x11);
		}
	}

	private static long uint32(Params params, String name) throws MCDException
	{
		return params.getItemByName(name).getValue().getUint32();
	}

	private static void set(Params params, String name, Object value) throws MCDException
	{
		params.getItemByName(name).getValue().setValueAsString(String.valueOf(value));
	}

	private static Entry find(List<Entry> memory, long dtc) throws NegativeResponse
	{
		for (Entry entry : memory)
		{
			if (entry.dtc == dtc)
			{
				return entry;
			}
		}
		throw new NegativeResponse(0x31);
	}

	/** The status mask of the request's DTCSM bits, bit 0 first. */
	private static int statusMask(Params request) throws MCDException
	{
		Params bits = request.getItemByName("DTCSM").getParameters();
		int mask = 0;
		for (int bit = 0; bit < bits.getCount(); bit++)
		{
			if (bits.getItemByIndex(bit).getValue().getUint32() != 0)
			{
				mask |= 1 << bit;
			}
		}
		return mask;
	}

	private static void report(List<Entry> memory, int mask, Params response) throws MCDException
	{
		Params dtcs = response.getItemByName("DTCASR").getParameters();
		for (Entry entry : memory)
		{
			if (mask == ALL || (entry.status & mask) != 0)
			{
				Params dtc = dtcs.addElement().getParameters();
				set(dtc, "DTC", entry.dtc);
				Params bits = dtc.getItemByName("DTCSB").getParameters();
				for (int bit = 0; bit < bits.getCount(); bit++)
				{
					bits.getItemByIndex(bit).getValue().setUint32((entry.status >> bit) & 1);
				}
			}
		}
	}

	/** Record 1, the only one, is read by its number or by 0xFF (all records). */
	private static void extendedData(List<Entry> memory, Params request, Params response) throws MCDException, NegativeResponse
	{
		Entry entry = find(memory, uint32(request, "DTCMR"));
		long record = uint32(request, "DTCEDRN");
		if (record != 0x01 && record != 0xFF)
		{
			throw new NegativeResponse(0x31);
		}
		Params item = response.getItemByName("DTCEDR").getParameters().addElement().getParameters();
		set(item, "DTCEDRN", 1);
		Params data = item.getItemByName("DTCEDRE").getParameters();
		set(data, "OCC", entry.occurrences);
		set(data, "FP", entry.faultPath);
		Params environment = data.getItemByName("ENV").getParameters();
		set(environment, "ODO", entry.odometer);
		set(environment, "TEMP", entry.temperature);
	}

	private void requestDownload(long address, long size, Params response) throws MCDException, NegativeResponse
	{
		if (download != null)
		{
			throw new NegativeResponse(0x22);
		}
		if (address + size > FLASH_SIZE)
		{
			throw new NegativeResponse(0x31);
		}
		download = new ByteArrayOutputStream();
		downloadAddress = address;
		downloadSize = size;
		blockSequenceCounter = 1;
		// KWP2000's TREP counts the information byte of TRTP too.
		if (uds)
		{
			set(response, "MNOBL", BLOCK_LENGTH);
		}
		else
		{
			set(response, "TREP", BLOCK_LENGTH + 1);
		}
	}

	private void transferData(Params request) throws MCDException, NegativeResponse
	{
		if (download == null)
		{
			throw new NegativeResponse(0x24);
		}
		if (uds && uint32(request, "BSC") != blockSequenceCounter)
		{
			throw new NegativeResponse(0x73);
		}
		byte[] data = request.getItemByName(uds ? "TRPR" : "TRTP").getValue().getBytefield();
		if (data.length > BLOCK_LENGTH || download.size() + data.length > downloadSize)
		{
			throw new NegativeResponse(0x71);
		}
		download.write(data, 0, data.length);
		blockSequenceCounter = (blockSequenceCounter + 1) & 0xFF;
	}
}
