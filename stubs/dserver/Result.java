// Stand-in D-server: the result of a service or job, its responses, and a collection of results.
package dserver;

import asam.d.MCDDbLocation;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResultState;
import asam.d.MCDResults;
import asam.d.MCDValue;

public class Result extends ErrorHolder implements MCDResult
{
	/** Execution states: all responses positive, or a negative response. */
	public static final int POSITIVE = 25353, NEGATIVE = 25350;
	/** Response states. */
	static final int POSITIVE_RESPONSE = 0x6801, NEGATIVE_RESPONSE = 0x6802;

	private final Responses responses;
	int state = POSITIVE;

	/** A result whose added responses are laid out as layout's parameters. */
	Result(Param layout)
	{
		responses = new Responses(layout);
	}

	public Responses getResponses()
	{
		return responses;
	}

	public MCDResultState getResultState()
	{
		return () -> state;
	}

	public static class Response implements MCDResponse
	{
		private final Params params;
		private final int state;
		private final byte[] message;

		Response(Params params, int state, byte[] message)
		{
			this.params = params;
			this.state = state;
			this.message = message;
		}

		public Params getResponseParameters()
		{
			return params;
		}

		public int getState()
		{
			return state;
		}

		/** The raw message as a byte field. */
		public MCDValue getResponseMessage()
		{
			return new Value(Value.BYTEFIELD, message.clone());
		}
	}

	public static class Responses extends Items<MCDResponse> implements MCDResponses
	{
		private final Param layout;

		Responses(Param layout)
		{
			this.layout = layout;
		}

		void add(Response response)
		{
			list.add(response);
		}

		public Response add(MCDDbLocation location, boolean isNew)
		{
			Response response = new Response(layout.copy().getParameters(), POSITIVE_RESPONSE, new byte[0]);
			list.add(response);
			return response;
		}
	}

	public static class Results extends Items<MCDResult> implements MCDResults
	{
		public void addWithContent(MCDResult result)
		{
			list.add(result);
		}
	}
}
