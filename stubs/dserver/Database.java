// Stand-in D-server: the diagnostic database, in code. It defines the ECUs with their services and
// the jobs with their input and output parameters and the ECU each one runs against.
package dserver;

import java.util.HashMap;
import java.util.Map;

import static dserver.Value.BYTEFIELD;
import static dserver.Value.FLOAT32;
import static dserver.Value.FLOAT64;
import static dserver.Value.STRUCTURE;
import static dserver.Value.TEXT;
import static dserver.Value.UINT32;

/**
 * Builds the request and response layouts once, in its static initializer, as Param trees from the
 * leaf, struct and field helpers. It files them in two maps: ECUS, keyed by ECU name and then
 * service name, and JOBS, keyed by job class name, with each job's ECU and id 0. A whole request
 * or response is an unnamed structure, and a DTC status mask is a structure of eight UINT32 bits
 * named from STATUS_BITS. Several services share one layout object, such as statusMask and dtcs.
 */
final class Database
{
	/** A service (with its id) or a job (with its ECU): the request and response layouts. */
	static final class Entry
	{
		final String name, ecu;
		final int id;
		final Param request, response;

		Entry(String name, String ecu, int id, Param request, Param response)
		{
			this.name = name;
			this.ecu = ecu;
			this.id = id;
			this.request = request;
			this.response = response;
		}
	}

	static final String UDS = "UDS", KWP2000 = "KWP2000";
	/** The status bits of a DTC, bit 0 first. */
	static final String[] STATUS_BITS = { "TF", "TFTOC", "PDTC", "CDTC", "TNCSLC", "TFSLC", "TNCTOC", "WIR" };
	/** The negative response of every service. */
	static final Param NEGATIVE = params(leaf("NRCC", UINT32), leaf("NRC", TEXT));
	/** The services of each ECU by name. */
	static final Map<String, Map<String, Entry>> ECUS = new HashMap<String, Map<String, Entry>>();
	/** The jobs by class name. */
	static final Map<String, Entry> JOBS = new HashMap<String, Entry>();

	static
	{
		Param statusMask = params(bits("DTCSM"));
		Param dtcs = params(field("DTCASR", dtcAndStatus()));
		Param extendedRequest = params(leaf("DTCMR", UINT32), leaf("DTCEDRN", UINT32));
		Param extendedData = params(field("DTCEDR", struct("DTCEDR_STRUCT", leaf("DTCEDRN", UINT32),
				struct("DTCEDRE", leaf("OCC", UINT32).longName("Occurrence counter").radix(10),
						leaf("FP", UINT32).longName("Fault path").radix(16),
						struct("ENV", leaf("ODO", FLOAT64).longName("Odometer").decimalPlaces(1).unit("km"),
								leaf("TEMP", FLOAT32).longName("Temperature").unit("degC"))))));
		Param download = params(leaf("NOMAB", UINT32), leaf("NOMSB", UINT32), leaf("MA", UINT32), leaf("UCMS", UINT32));

		service(UDS, "ClearDiagnosticInformation", 0x14, params(leaf("GODTC", UINT32)), params());
		service(UDS, "ReportDTCByStatusMask", 0x19, statusMask, dtcs);
		service(UDS, "ReportMirrorMemoryDTCByStatusMask", 0x19, statusMask, dtcs);
		service(UDS, "ReportSupportedDTC", 0x19, params(), dtcs);
		service(UDS, "ReportDTCExtendedDataRecordByDTCNumber", 0x19, extendedRequest, extendedData);
		service(UDS, "ReportMirrorMemoryDTCExtendedDataRecordByDTCNumber", 0x19, extendedRequest, extendedData);
		service(UDS, "RequestDownload", 0x34, download, params(leaf("MNOBL", UINT32)));
		service(UDS, "TransferData", 0x36, params(leaf("BSC", UINT32), leaf("TRPR", BYTEFIELD)), params());
		service(UDS, "RequestTransferExit", 0x37, params(), params());
		service(KWP2000, "RequestDownload", 0x34, download, params(leaf("TREP", UINT32)));
		service(KWP2000, "TransferData", 0x36, params(leaf("TRTP", BYTEFIELD)), params());
		service(KWP2000, "RequestTransferExit", 0x37, params(), params());

		job("ValriRa.FaultMemory.JobClearDtc", UDS, params(field("GODTC_EOP", struct("GODTC_STRUCT", leaf("GODTC", UINT32)))),
				params(field("Dtc_Error", struct("DTC_STRUCT", leaf("DTC", UINT32).radix(16)))));
		job("ValriRa.FaultMemory.JobFaultMemory", UDS, params(leaf("SF", TEXT), bits("DTCSM"), leaf("ED", TEXT)),
				params(field("DTCAEDR", struct("DTCAEDR_STRUCT", dtcAndStatus(),
						field("EDR", struct("EDR_STRUCT", leaf("SN", TEXT), leaf("LN", TEXT), leaf("V", TEXT), leaf("U", TEXT)))))));
		Param flashOutput = params(leaf("sys_Rcode", UINT32), leaf("sys_message", TEXT));
		job("ValriRa.Flash.DTS_15765_FlashJavaJob", UDS, params(), flashOutput);
		job("ValriRa.Flash.DTS_14230_FlashJavaJob", KWP2000, params(), flashOutput);
	}

	private Database()
	{
	}

	private static void service(String ecu, String name, int id, Param request, Param response)
	{
		if (!ECUS.containsKey(ecu))
		{
			ECUS.put(ecu, new HashMap<String, Entry>());
		}
		ECUS.get(ecu).put(name, new Entry(name, ecu, id, request, response));
	}

	private static void job(String className, String ecu, Param input, Param output)
	{
		JOBS.put(className, new Entry(className, ecu, 0, input, output));
	}

	private static Param leaf(String name, int type)
	{
		return new Param(name, type, null);
	}

	private static Param struct(String name, Param... members)
	{
		return new Param(name, STRUCTURE, null, members);
	}

	private static Param field(String name, Param element)
	{
		return new Param(name, Value.FIELD, element);
	}

	/** The parameters of a request or response, as the members of one structure. */
	private static Param params(Param... members)
	{
		return struct("", members);
	}

	/** A DTC and its status bits. */
	private static Param dtcAndStatus()
	{
		return struct("DTCAS", leaf("DTC", UINT32).radix(16), bits("DTCSB"));
	}

	private static Param bits(String name)
	{
		Param[] bits = new Param[STATUS_BITS.length];
		for (int bit = 0; bit < bits.length; bit++)
		{
			bits[bit] = leaf(STATUS_BITS[bit], UINT32);
		}
		return struct(name, bits);
	}
}
