// Stand-in D-server: the logical link to one ECU, and the services it creates from the database.
package dserver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDService;

public class Link implements MCDLogicalLink
{
	private final Ecu ecu;
	private final Map<String, Database.Entry> services;
	private final Set<MCDDiagComPrimitive> primitives = new HashSet<MCDDiagComPrimitive>();
	private final MCDDbLocation location = new MCDDbLocation()
	{
	};

	Link(Ecu ecu)
	{
		this.ecu = ecu;
		this.services = Database.ECUS.get(ecu.name);
	}

	public MCDService createDiagComPrimitiveByName(String name) throws MCDException
	{
		Database.Entry entry = services.get(name);
		if (entry == null)
		{
			throw DError.raise("ECU " + ecu.name + " has no service " + name);
		}
		Service service = new Service(entry);
		primitives.add(service);
		return service;
	}

	public void removeDiagComPrimitive(MCDDiagComPrimitive primitive)
	{
		primitives.remove(primitive);
	}

	public MCDDbLogicalLink getDbObject()
	{
		return () -> location;
	}

	private class Service implements MCDService
	{
		private final Database.Entry entry;
		private final Params request;

		Service(Database.Entry entry)
		{
			this.entry = entry;
			this.request = entry.request.copy().getParameters();
		}

		public MCDRequest getRequest()
		{
			return () -> request;
		}

		/** Hands the request to the ECU and wraps its answer: a positive or a negative response. */
		public Result executeSync() throws MCDException
		{
			if (!primitives.contains(this))
			{
				throw DError.raise(entry.name + " was removed from the link");
			}
			Result result = new Result(null);
			Params response = entry.response.copy().getParameters();
			try
			{
				// Nothing goes to a vehicle here, unlike a real D-server: ecu.answer fills the
				// response copy in memory, and a thrown NegativeResponse becomes the bytes 0x7F,
				// service id and code, as UDS frames a negative response.
				ecu.answer(entry.name, request, response);
				result.getResponses().add(new Result.Response(response, Result.POSITIVE_RESPONSE, new byte[] { (byte) (entry.id + 0x40) }));
			}
			catch (Ecu.NegativeResponse nrc)
			{
				Params negative = Database.NEGATIVE.copy().getParameters();
				negative.getItemByName("NRCC").getValue().setUint32(nrc.code);
				negative.getItemByName("NRC").getValue().setValueAsString(nrc.getMessage());
				result.getResponses().add(new Result.Response(negative, Result.NEGATIVE_RESPONSE, new byte[] { 0x7F, (byte) entry.id, (byte) nrc.code }));
				result.state = Result.NEGATIVE;
			}
			return result;
		}
	}
}
