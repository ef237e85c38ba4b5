/*
 * Clears diagnostic trouble codes on one ECU with the ClearDiagnosticInformation service. It runs
 * the service once per GODTC entry in the job's GODTC_EOP list, or once with 0xFFFFFF when that
 * list is empty. Each failed call adds a DTC entry with an error to one shared job response, and
 * the job result is sent once at the end.
 */
package ValriRa.FaultMemory;

import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;
import asam.job.SingleEcuJobTemplate;

/*!
 * \brief Cleares DTC´s
 */
public class JobClearDtc implements SingleEcuJobTemplate{

	private MCDSingleEcuJob mySingleEcuJob;
	private MCDJobApi myJobApi;
	private MCDLogicalLink myLogicalLink;
	
	/**
	 * Holds the code sent by each call, by call index, so createErrorEntry can report which code
	 * failed.
	 */
	private int[] myGODTCArray;
	
	private MCDResult myJobResult;
	private MCDResponse myResponse;
	
	public void execute(MCDRequestParameters RequestParameters, MCDJobApi JobApi, MCDLogicalLink LogicalLink, MCDSingleEcuJob SingleEcuJob) throws MCDException {
		
		mySingleEcuJob = SingleEcuJob;
		myJobApi = JobApi;
		myLogicalLink = LogicalLink;
		
		MCDDiagComPrimitive JobClearDiagnostic = LogicalLink.createDiagComPrimitiveByName("ClearDiagnosticInformation");
		
		MCDRequestParameter GODTC_EOP_RP = RequestParameters.getItemByName("GODTC_EOP");
		MCDValue Value = GODTC_EOP_RP.getValue();
		
		// The list's own value is its element count; for example, 3 means three GODTC structures
		// and three service calls.
		int NumOfElements = (int) Value.getUint32();
		
		myGODTCArray = new int [NumOfElements];
		
		// This one request parameter and its value object are reused for every call, and only the
		// number in them changes between calls.
		MCDRequestParameter GODTC_RP = JobClearDiagnostic.getRequest().getRequestParameters().getItemByName("GODTC");
		MCDValue GODTC_Value = GODTC_RP.getValue();
		
		// This is created before any service call because processResult attaches failure entries
		// to it.
		myJobResult = mySingleEcuJob.createResult(1795, 0, "", 0, "", 0);
		// Reset on each run so that the first failure of this run builds a fresh response.
		myResponse = null;
		
		if(NumOfElements != 0)
		{
			for (int icount = 0; icount < NumOfElements; icount++) {
				MCDRequestParameters GODTC_EOP_RPs = GODTC_EOP_RP.getParameters();
			
				MCDRequestParameter GODTC_STRUCT_RP = GODTC_EOP_RPs.getItemByIndex(icount);
				
				MCDRequestParameter GODTC_Job_RP = GODTC_STRUCT_RP.getParameters().getItemByName("GODTC");
				// Stored before the call, because processResult reads it back through
				// createErrorEntry at the same index.
				myGODTCArray[icount] = (int)(GODTC_Job_RP.getValue().getUint32());
				
				GODTC_Value.setUint32(myGODTCArray[icount]);
				GODTC_RP.setValue(GODTC_Value);
				
			    // Jetzt rufe ich den ClearDTC Service auf
				MCDResult myResult = JobClearDiagnostic.executeSync();
				processResult(myResult, icount);
			}
		}
		else
		{
			GODTC_Value.setUint32(0xFFFFFFL);
			// A one-slot array, so that index 0 in processResult resolves to the code actually
			// sent.
			myGODTCArray = new int [1];
			myGODTCArray[0] = 0xFFFFFF;
			GODTC_RP.setValue(GODTC_Value);
			
			// Jetzt rufe ich den ClearDTC Service auf
			MCDResult myResult = JobClearDiagnostic.executeSync();
			processResult(myResult, 0);
		}
		
		myJobApi.sendFinalResult(myJobResult);
	}
	public void processResult(MCDResult ServiceResult, int index) throws MCDException
	{
			
		switch(CheckResult(ServiceResult))
		{
		// Ich habe ein positves Ergebnis alle Daten OK							
			case ErrorCategory.NoError:
				break;
			case ErrorCategory.NegativeResponse:
			{
				// The error text carries the NRC of the first response, as "Negative Response: "
				// followed by its string value.
				MCDResponseParameter DTC_RP = createErrorEntry(index);
				
				MCDResponseParameters ResponseParameters = ServiceResult.getResponses().getItemByIndex(0).getResponseParameters();
				MCDResponseParameter NRC_RP = ResponseParameters.getItemByName("NRC");
				MCDValue NRC = NRC_RP.getValue();
				
				String myError = "Negative Response: " + NRC.getValueAsString();
				
				MCDError Error = myJobApi.createError(0xd04f, myError, 0xe7ed, "", 0x0803);
				DTC_RP.setError(Error);
				break;
			}		
					// Sende negatives Ergebnis zurück
			case ErrorCategory.Runtime:
			{
				MCDResponseParameter DTC_RP = createErrorEntry(index);
				DTC_RP.setError(ServiceResult.getError());
				break;
			}
		}
	}
	private MCDResponseParameter createErrorEntry(int index) throws MCDException
	{
		// The response is created at the first failure of a run and shared after that, so each failed
		// group adds one more Dtc_Error element. A run where everything succeeds sends a result with no
		// responses.
		if(myResponse == null)
		{
			myResponse = myJobResult.getResponses().add(myLogicalLink.getDbObject().getDbLocation(), true);
		}
		
		MCDResponseParameter DTC_Error_EOP = myResponse.getResponseParameters().getItemByName("Dtc_Error");
		
		// Each call appends a new Dtc_Error element and returns that element's DTC field.
		MCDResponseParameter DTC_RP = DTC_Error_EOP.getParameters().addElement().getParameters().getItemByName("DTC");
		
		MCDValue DTC_Value = myJobApi.createValue(DTC_RP.getDataType());
		DTC_Value.setUint32(myGODTCArray[index]);
		DTC_RP.setValue(DTC_Value);
		
		return DTC_RP;
	}
	
	/**
	 * Returns Runtime when the result carries an error and its responses are empty or cannot be
	 * read. Returns NegativeResponse when the first response's state equals 0x00006802, and
	 * NoError otherwise.
	 */
	private int CheckResult(MCDResult Result) throws MCDException
	{
		int iReturn = ErrorCategory.NoError;				
						
		if (Result.hasError()) {
			try
			{
				MCDResponses Responses = Result.getResponses();
				if (0 == Responses.getCount()) {
					iReturn = ErrorCategory.Runtime;
				}
			}
			catch (MCDException ex)
			{
				iReturn = ErrorCategory.Runtime;
			}
		}
		else
		{
			int State = Result.getResponses().getItemByIndex(0).getState();
			if (0x00006802 == State) {
				iReturn = ErrorCategory.NegativeResponse;
			}						
		}		
		return iReturn;
	}
	/**
	 * Plain int constants, so they can serve as case labels in the switch of processResult.
	 */
	private class ErrorCategory
	{
		public static final int NoError = 0;
		public static final int Runtime = 1;
		public static final int NegativeResponse = 2;
	}
}
