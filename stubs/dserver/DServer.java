// Stand-in D-server and its runner (the host's part): loads a job class, makes an instance of it that
// the server keeps for the job's later runs, hands it its input parameters, this job API, a link to
// the simulated ECU its database entry names, the job object and, for a flash job, the flash
// session, and prints what the job reports.
//
//   java -cp target/classes dserver.DServer <job class> [--ecu FILE] [--session NAME
//        [--block NAME OFFSET [--segment NAME START FILE]...]...] [NAME=VALUE ...]
package dserver;

import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.job.FlashJobTemplate;
import asam.job.SingleEcuJobTemplate;

public class DServer implements MCDJobApi
{
	private final PrintStream out;
	/** The ECU of the last run, as the job left it. */
	public Ecu ecu;
	/** The progress values of the last run. */
	public final List<Short> progress = new ArrayList<Short>();
	private MCDResult finalResult;
	private final Map<String, Object> jobs = new HashMap<String, Object>();

	public DServer(PrintStream out)
	{
		this.out = out;
	}

	public static void main(String[] args)
	{
		try
		{
			if (new DServer(System.out).run(args) == null)
			{
				System.err.println("The job sent no final result.");
				System.exit(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Runs a job with the runner's arguments and returns its final result, or null where it sent none. */
	public MCDResult run(String... args) throws Exception
	{
		Object job = jobs.get(args[0]);
		if (job == null)
		{
			job = Class.forName(args[0]).getDeclaredConstructor().newInstance();
			jobs.put(args[0], job);
		}
		Database.Entry entry = Database.JOBS.get(args[0]);
		if (entry == null)
		{
			throw new IllegalArgumentException("The database has no job " + args[0]);
		}
		ecu = new Ecu(entry.ecu);
		Params input = entry.request.copy().getParameters();
		FlashSession session = null;
		FlashSession.Block block = null;
		for (int i = 1; i < args.length; i++)
		{
			switch (args[i])
			{
				case "--ecu":
					ecu.load(Paths.get(args[++i]));
					break;
				case "--session":
					session = new FlashSession(args[++i]);
					break;
				case "--block":
					block = new FlashSession.Block(args[++i], Value.parse(args[++i]));
					session.blocks.list.add(block);
					break;
				case "--segment":
					block.segments.list.add(new FlashSession.Segment(args[++i], Value.parse(args[++i]), Paths.get(args[++i])));
					break;
				default:
					int equals = args[i].indexOf('=');
					if (equals < 0)
					{
						throw new IllegalArgumentException("Neither an option nor NAME=VALUE: " + args[i]);
					}
					fill(input.getItemByName(args[i].substring(0, equals)), args[i].substring(equals + 1));
			}
		}
		progress.clear();
		finalResult = null;
		out.println("Job " + args[0] + " on ECU " + ecu.name);
		Link link = new Link(ecu);
		Job apiJob = new Job(entry.response);
		if (job instanceof FlashJobTemplate)
		{
			((FlashJobTemplate) job).execute(input, this, link, apiJob, session);
		}
		else
		{
			((SingleEcuJobTemplate) job).execute(input, this, link, apiJob);
		}
		ecu.print(out);
		return finalResult;
	}

	/**
	 * A leaf takes the text; a structure a comma-separated list for its members in order; a field a
	 * comma-separated list, one item each, the text going to the item's first leaf.
	 */
	private static void fill(Param param, String text) throws MCDException
	{
		if (param.type == Value.FIELD)
		{
			for (String item : text.isEmpty() ? new String[0] : text.split(","))
			{
				Param leaf = param.getParameters().addElement();
				while (leaf.type == Value.STRUCTURE)
				{
					leaf = leaf.children.getItemByIndex(0);
				}
				fill(leaf, item);
			}
		}
		else if (param.type == Value.STRUCTURE)
		{
			String[] members = text.split(",");
			for (int member = 0; member < members.length; member++)
			{
				fill(param.children.getItemByIndex(member), members[member]);
			}
		}
		else
		{
			param.getValue().setValueAsString(text.trim());
		}
	}

	private void print(MCDResult result) throws MCDException
	{
		if (result.hasError())
		{
			out.println("  error " + result.getError());
		}
		MCDResponses responses = result.getResponses();
		for (long response = 0; response < responses.getCount(); response++)
		{
			print((Params) responses.getItemByIndex(response).getResponseParameters(), "  ");
		}
	}

	/** One line a parameter, name = value, its members or items indented below it. */
	private void print(Params params, String indent) throws MCDException
	{
		for (Param param : params.list)
		{
			String line = indent + param.name;
			if (param.type != Value.STRUCTURE)
			{
				line += " = " + param.display();
			}
			if (param.hasError())
			{
				line += " ! error " + param.getError();
			}
			out.println(line);
			print(param.children, indent + "  ");
		}
	}

	public Value createValue(int dataType)
	{
		return new Value(dataType);
	}

	public MCDError createError(int code, String text, int vendorCode, String vendorText, int severity)
	{
		return new DError(code, text, vendorText, severity);
	}

	public void sendFinalResult(MCDResult result) throws MCDException
	{
		finalResult = result;
		out.println("Final result:");
		print(result);
	}

	public void sendIntermediateResults(MCDResults results) throws MCDException
	{
		for (MCDResult result : ((Result.Results) results).list)
		{
			out.println("Intermediate result:");
			print(result);
		}
	}

	public void setProgress(MCDLogicalLink link, MCDFlashJob job, short value)
	{
		progress.add(value);
		out.println("Progress: " + value + " %");
	}
}
