/*
 * Reads an ECU's fault memory as a single-ECU job. The SF input picks one of three read services,
 * DTCSM supplies the status mask, and ED set to True adds an extended-data read for each reported
 * DTC. execute keeps the job API, link and job result in fields because the helpers use them for
 * later service calls and errors. A positive read is copied into one job response: each DTC
 * structure is mirrored recursively, and extended data is flattened into SN/LN/V/U records.
 * Failures become errors on the job result or on the affected EDR parameter.
 */
package ValriRa.FaultMemory;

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
import asam.d.MCDService;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;
import asam.job.SingleEcuJobTemplate;

public class JobFaultMemory implements SingleEcuJobTemplate
{

	/**
	 * Compared with "True" exactly and case-sensitively, so any other text skips the extended-data
	 * reads.
	 */
	private String m_ReadEnvData;
	/**
	 * Read again in processDTCByStatusResp to choose the mirror-memory extended-data service.
	 */
	private String m_Subfunction;
	private MCDResult m_Result;
	private MCDJobApi m_jobHandler;
	private MCDLogicalLink m_LogicalLink;
	private MCDSingleEcuJob m_SingleECUJob;

	/**
	 * Compile-time int constants, so they work as case labels in the switches of execute and
	 * processExtendedData.
	 */
	public class ErrorCategory
	{
		public static final int NoError = 0;
		public static final int Runtime = 1;
		public static final int NegativeResponse = 2;
	}

	public JobFaultMemory()
	{
		m_ReadEnvData = ""; // read Environment data, true or false
		m_Subfunction = ""; // name of subfunction like
							// "ReportDTCByStatusMask"
		m_Result = null; // the job result object
		m_jobHandler = null; // the job API of the interpreter
		m_LogicalLink = null; // the logical link to the ECU
		m_SingleECUJob = null; // the job object created during interpretation
	}

	@Override
	public void execute(MCDRequestParameters inputParameters, MCDJobApi jobHandler, MCDLogicalLink LogicalLink, MCDSingleEcuJob SingleECUJob) throws MCDException
	{
		// since they are used for all service calls they are globally stored
		m_jobHandler = jobHandler;
		m_LogicalLink = LogicalLink;
		m_SingleECUJob = SingleECUJob;
		// Created before the try block, so both the catch block and the unknown-SF path can put an
		// error on it.
		m_Result = m_SingleECUJob.createResult(0x0703, 0, "", 0, "", 0);

		try
		{

			// read Subfunction
			m_Subfunction = inputParameters.getItemByName("SF").getValue().getValueAsString();

			// read DTC status mask
			MCDRequestParameters DTCStatusMask_StructReqParams = inputParameters.getItemByName("DTCSM").getParameters();

			// read Environmental Data
			m_ReadEnvData = inputParameters.getItemByName("ED").getValue().getValueAsString();

			MCDResult Result = null;

			// The SF value ReportDTCByStatusByte selects the ReportDTCByStatusMask service. Only
			// the two status-mask variants copy the caller's DTCSM, and ReportSupportedDTC sends
			// none. Any other SF value sends no service and ends the job with an error.
			if (m_Subfunction.equals("ReportDTCByStatusByte"))
			{
				MCDService Service = (MCDService) LogicalLink.createDiagComPrimitiveByName("ReportDTCByStatusMask");
				MCDRequestParameters DTCSM_ReqParams = Service.getRequest().getRequestParameters().getItemByName("DTCSM").getParameters();
				// Copies the caller's mask fields into the service request by position, so both
				// structures must list their fields in the same order.
				SetDTCStatusMask(DTCStatusMask_StructReqParams, DTCSM_ReqParams);

				Result = Service.executeSync();
			}
			else if (m_Subfunction.equals("ReportMirrorMemoryDTCByStatusMask"))
			{
				MCDService Service = (MCDService) LogicalLink.createDiagComPrimitiveByName("ReportMirrorMemoryDTCByStatusMask");
				MCDRequestParameters DTCSM_ReqParams = Service.getRequest().getRequestParameters().getItemByName("DTCSM").getParameters();
				SetDTCStatusMask(DTCStatusMask_StructReqParams, DTCSM_ReqParams);

				Result = Service.executeSync();
			}
			else if (m_Subfunction.equals("ReportSupportedDTC"))
			{
				MCDService Service = (MCDService) LogicalLink.createDiagComPrimitiveByName("ReportSupportedDTC");

				Result = Service.executeSync();
			}
			else
			{
				m_Result.setError(m_jobHandler.createError(0xd04f, "Unknown subfunction: " + m_Subfunction, 0xe7ed, "", 0x0803));
				jobHandler.sendFinalResult(m_Result);
				return;
			}

			// Result is non-null here, because the only path that leaves it null returns first.
			switch (CheckResult(Result))
			{
			// I have a positive result
				case ErrorCategory.NoError:
					processDTCByStatusResp(Result);

					break;

				// In case of a negative result return error to tester.
				case ErrorCategory.Runtime:
					// The service's own error goes onto the whole job result, and no job response
					// is added.
					m_Result.setError(Result.getError());

					break;

				case ErrorCategory.NegativeResponse:
				{
					MCDError Error = m_jobHandler.createError(0xd04f, "Negative response received from ECU", 0xe7ed, "", 0x0803);
					m_Result.setError(Error);
				}
			}
		}
		catch (MCDException ex)
		{
			// Any MCDException from reading inputs, calling services or copying data ends up here.
			// A job response that was already added stays alongside the error.
			MCDError error = ex.getError();
			m_Result.setError(error);
		}

		jobHandler.sendFinalResult(m_Result);
	}

	private void processDTCByStatusResp(MCDResult Result) throws MCDException
	{
		// A valid response
		MCDResponses Responses = Result.getResponses();
		long SizeOfResp = Responses.getCount();

		// create Response for Job Result
		MCDResponses JobResponses = m_Result.getResponses();
		// The job response is added even when the service returned other than exactly one
		// response; in that case it stays empty.
		JobResponses.add(m_LogicalLink.getDbObject().getDbLocation(), true);

		if (1 == SizeOfResp)
		{
			MCDResponse Response = Responses.getItemByIndex(0);
			MCDResponseParameters Resp_Params = Response.getResponseParameters();
			// DTC Mask Record
			MCDResponseParameter DTCASR_RespParam = Resp_Params.getItemByName("DTCASR");
			// The DTCASR value is the element count. For example, 2 means items 0 and 1 are read
			// and two DTCAEDR elements are appended.
			long CountOfDTC = DTCASR_RespParam.getValue().getUint32();

			// DTCAndExtendedDataRecord
			MCDResponseParameters JobDTCAndExtendedDataRecord_RespParams = JobResponses.getItemByIndex(0).getResponseParameters()
					.getItemByName("DTCAEDR").getParameters();
			for (long Index = 0; Index < CountOfDTC; Index++)
			{
				// Read the Service DTCAS Struct
				MCDResponseParameter DTCAS_Struct = DTCASR_RespParam.getParameters().getItemByIndex(Index);

				// Create DTCAndExtendedDataRecord of the Job
				MCDResponseParameter JobDTCAndExtendedDataRecord_STRUCT = JobDTCAndExtendedDataRecord_RespParams.addElement();

				// Now add Service parameters to Job parameters of
				// DTCAndExtendedDataRecord
				addServiceParameterToJobParameter(JobDTCAndExtendedDataRecord_STRUCT.getParameters().getItemByName("DTCAS"), DTCAS_Struct);

				if (m_ReadEnvData.equals("True")) // Ask user for extended data
				{
					// In case of mirror memory we use different services
					MCDService Service;
					if (m_Subfunction.equals("ReportMirrorMemoryDTCByStatusMask"))
					{
						// A service object is created for each DTC inside the loop, so each
						// extended-data request is filled on its own object.
						Service = (MCDService) m_LogicalLink.createDiagComPrimitiveByName("ReportMirrorMemoryDTCExtendedDataRecordByDTCNumber");
					}
					else
					{
						Service = (MCDService) m_LogicalLink.createDiagComPrimitiveByName("ReportDTCExtendedDataRecordByDTCNumber");
					}

					// The DTC value from the service response is passed unchanged into the
					// request's DTCMR parameter.
					MCDValue RequestedDTC = DTCAS_Struct.getParameters().getItemByName("DTC").getValue();

					// Add Environmental data record to the EnvironmentalData
					// parameter
					MCDResponseParameter JobExtendedDataRecord_RespParam = JobDTCAndExtendedDataRecord_STRUCT.getParameters()
							.getItemByName("EDR");

					// Call function to read and transfer all extended data
					processExtendedData(Service, RequestedDTC, JobExtendedDataRecord_RespParam);
				}
			}
		}
	}

	/**
	 * Walks the job-side structure: each child of Job_Param is matched by short name among
	 * Service_Param's children, gets a value or error, and is then descended into. Service fields
	 * with no job counterpart are ignored. The recursion stops at leaves, whose child count is
	 * zero.
	 */
	private void addServiceParameterToJobParameter(MCDResponseParameter Job_Param, MCDResponseParameter Service_Param) throws MCDException
	{
		MCDResponseParameters Job_Params = Job_Param.getParameters();
		MCDResponseParameters Service_Params = Service_Param.getParameters();
		long CountOfParam = Job_Params.getCount();
		for (long Index = 0; Index < CountOfParam; Index++)
		{
			MCDResponseParameter JobSub_Param = Job_Params.getItemByIndex(Index);
			String ShortName = JobSub_Param.getShortName();
			MCDResponseParameter ServiceSub_Param = Service_Params.getItemByName(ShortName);

			transferValueOfServiceParameterToJobParameter(JobSub_Param, ServiceSub_Param);

			// Call recursive function call
			addServiceParameterToJobParameter(JobSub_Param, ServiceSub_Param);
		}

	}

	/**
	 * An error takes precedence: when the service parameter has an error, only that error is
	 * passed on and no value is copied.
	 */
	private void transferValueOfServiceParameterToJobParameter(MCDResponseParameter Job_Param, MCDResponseParameter Service_Param) throws MCDException
	{
		if (Service_Param.hasError())
		{
			Job_Param.setError(Service_Param.getError());
		}
		else
		{
			Job_Param.setValue(Service_Param.getValue());
		}
	}

	private void processExtendedData(MCDService Service, MCDValue RequestedDTCValue, MCDResponseParameter JobExtendedDataRecord_RespParam) throws MCDException
	{
		// Fill request parameters
		MCDRequestParameters ReqParams = Service.getRequest().getRequestParameters();
		MCDRequestParameter DTCMR_ReqParam = ReqParams.getItemByName("DTCMR");
		DTCMR_ReqParam.setValue(RequestedDTCValue);
		MCDRequestParameter DTCEDRN_ReqParam = ReqParams.getItemByName("DTCEDRN");
		MCDValue Value = DTCEDRN_ReqParam.createValue();
		// The record number sent is fixed at 255 for every DTC.
		Value.setUint32(255L);
		DTCEDRN_ReqParam.setValue(Value);

		MCDResult Result = Service.executeSync();

		switch (CheckResult(Result))
		{
		// I have a positive result
			case ErrorCategory.NoError:
				// A valid response
				MCDResponses Responses = Result.getResponses();
				long SizeOfResp = Responses.getCount();
				if (1 == SizeOfResp)
				{
					MCDResponseParameters Resp_Params = Responses.getItemByIndex(0).getResponseParameters();
					// DTCExtendedDataRecord
					MCDResponseParameter DTCEDR_RespParam = Resp_Params.getItemByName("DTCEDR");
					long SizeOfDataRecord = DTCEDR_RespParam.getValue().getUint32();
					// Only a record count of exactly 1 is copied; any other count leaves the EDR
					// parameter without elements.
					if (1 == SizeOfDataRecord)
					{
						MCDResponseParameter DTCEDRE_RespParam = DTCEDR_RespParam.getParameters().getItemByName("DTCEDR_STRUCT").getParameters()
								.getItemByName("DTCEDRE");

						addExtendedDataToJobResult(DTCEDRE_RespParam.getParameters(), JobExtendedDataRecord_RespParam.getParameters());
					}
				}

				break;

			// In case of a negative result return error to tester.
			case ErrorCategory.Runtime:
				// The error is set only on this DTC's EDR parameter, so the remaining DTCs are
				// still read.
				JobExtendedDataRecord_RespParam.setError(Result.getError());

				break;

			case ErrorCategory.NegativeResponse:
			{
				MCDError Error = m_jobHandler.createError(0xd04f, "Negative response received from ECU", 0xe7ed, "myText2", 0x0803);
				JobExtendedDataRecord_RespParam.setError(Error);
			}
		}
	}

	/**
	 * Flattens depth-first. Each leaf, meaning a parameter with no children, appends one element
	 * to the EDR list, while structures only recurse. For example, a structure holding leaves A
	 * and B, followed by leaf C, yields three elements in the order A, B, C.
	 */
	private void addExtendedDataToJobResult(MCDResponseParameters RespParams, MCDResponseParameters JobExtendedDataRecord_RespParams) throws MCDException
	{
		long CountOfParams = RespParams.getCount();
		for (long Index = 0; Index < CountOfParams; Index++)
		{
			MCDResponseParameter SubRespParam = RespParams.getItemByIndex(Index);
			long CountOfChildren = SubRespParam.getParameters().getCount();
			if (0 == CountOfChildren)
			{
				// This is a leaf

				// Add to the record an Environment Data element
				JobExtendedDataRecord_RespParams.addElement();
				long CountOfJobEnvdata = JobExtendedDataRecord_RespParams.getCount();
				// The return value of addElement is not used; the new element is taken as the last
				// one, at count minus 1.
				MCDResponseParameters JobExtendedDataRecord_STRUCT_RespParams = JobExtendedDataRecord_RespParams.getItemByIndex(CountOfJobEnvdata - 1)
						.getParameters();

				// Add Short Name
				MCDResponseParameter ShortName_RespParam = JobExtendedDataRecord_STRUCT_RespParams.getItemByName("SN");
				setStringToResponseParameter(SubRespParam.getShortName(), ShortName_RespParam);
				// Add Long Name
				MCDResponseParameter LongName_RespParam = JobExtendedDataRecord_STRUCT_RespParams.getItemByName("LN");
				setStringToResponseParameter(SubRespParam.getLongName(), LongName_RespParam);
				// Add Value
				MCDResponseParameter Value_RespParam = JobExtendedDataRecord_STRUCT_RespParams.getItemByName("V");

				if (SubRespParam.hasError())
				{
					// An erroneous leaf keeps its name and unit strings, but its V field carries
					// the error instead of a value.
					Value_RespParam.setError(SubRespParam.getError());
				}
				else
				{
					String ValueString = createDisplayValue(SubRespParam);
					setStringToResponseParameter(ValueString, Value_RespParam);
				}

				// Add Unit
				MCDResponseParameter Unit_RespParam = JobExtendedDataRecord_STRUCT_RespParams.getItemByName("U");
				setStringToResponseParameter(SubRespParam.getUnit(), Unit_RespParam);
			}
			else
			{
				// Call recursive function call
				addExtendedDataToJobResult(SubRespParam.getParameters(), JobExtendedDataRecord_RespParams);
			}
		}
	}

	/**
	 * Chooses the format by data type code. Code 11 is read with getUint32 and shown in the
	 * parameter's radix, falling back to 10. Codes 4 and 5 are read as float32 and float64 with
	 * the parameter's decimal places, falling back to 2. Other codes use getValueAsString. If
	 * reading the type or value throws, null is returned.
	 */
	private String createDisplayValue(MCDResponseParameter Resp_Param)
	{
		String RetValue = null;
		try
		{
			int DataType = Resp_Param.getDataType();
			MCDValue myMCDValue = Resp_Param.getValue();
			switch (DataType)
			{
				case 11:
				{
					long myValue = myMCDValue.getUint32();
					int Radix = 10;
					try
					{
						Radix = Resp_Param.getRadix();
					} catch (MCDException e)
					{
						Radix = 10;
					}

					RetValue = createDisplayValue(myValue, Radix);

				}
				break;
				case 4:
				{
					float myValue = myMCDValue.getFloat32();
					int DezimalPlaces = 2;
					try
					{
						DezimalPlaces = Resp_Param.getDecimalPlaces();
					} catch (MCDException e)
					{
						DezimalPlaces = 2;
					}
					// For example, 3 decimal places builds "%.3f", so 1.23456 becomes "1.235".
					// String.format uses the default locale, so the separator may be a comma.
					String FormatString = "%." + DezimalPlaces + "f";
					RetValue = String.format(FormatString, myValue);
				}
				break;

				case 5:
				{
					double myValue = myMCDValue.getFloat64();
					int DezimalPlaces = 2;
					try
					{
						DezimalPlaces = Resp_Param.getDecimalPlaces();
					} catch (MCDException e)
					{
						DezimalPlaces = 2;
					}
					String FormatString = "%." + DezimalPlaces + "f";
					RetValue = String.format(FormatString, myValue);
				}
				break;

				default:
					RetValue = myMCDValue.getValueAsString();
				break;
			}
		} catch (MCDException e)
		{

		}

		return RetValue;
	}

	/**
	 * Radix 16 gives "0x" with uppercase hex, so 255 becomes "0xFF"; %H formats the Long's hash
	 * code, whose hex digits match the value below 2^32. Radix 2 gives plain binary ("11111111"),
	 * radix 8 gives "377 (oct)", and radix 10 or any other gives decimal.
	 */
	private String createDisplayValue(long DisplayValue, int Radix)
	{
		String RetValue = null;

		switch (Radix)
		{
			case 16:
			{
				String FormatString = "0x%H";
				RetValue = String.format(FormatString, DisplayValue);
			}
			break;
			case 2:
				RetValue = Long.toString(DisplayValue, Radix);
			break;
			case 8:
			{
				String FormatString = "%o (oct)";
				RetValue = String.format(FormatString, DisplayValue);
			}

				break;
			case 10:
			default:
				RetValue = Long.toString(DisplayValue);
				break;
		}

		return RetValue;

	}

	private void setStringToResponseParameter(String string, MCDResponseParameter RespParam) throws MCDException
	{
		// Each text field gets a new value object of data type 14, filled through
		// setValueAsString.
		MCDValue value = m_jobHandler.createValue(14);
		value.setValueAsString(string);
		RespParam.setValue(value);
	}

	/**
	 * Runtime only when the result has an error and its responses are empty or unreadable.
	 * NegativeResponse when the first response's state equals 0x00006802.
	 */
	private int CheckResult(MCDResult Result) throws MCDException
	{
		int iReturn = ErrorCategory.NoError;

		if (Result.hasError())
		{
			try
			{
				MCDResponses Responses = Result.getResponses();
				if (0 == Responses.getCount())
				{
					iReturn = ErrorCategory.Runtime;
				}
			} catch (MCDException ex)
			{
				iReturn = ErrorCategory.Runtime;
			}
		}
		else
		{
			int State = Result.getResponses().getItemByIndex(0).getState();
			if (0x00006802 == State)
			{
				iReturn = ErrorCategory.NegativeResponse;
			}
		}
		return iReturn;
	}

	/**
	 * Copies values pairwise by index for every item in src. dest needs at least as many items in
	 * the same order, because names are not compared.
	 */
	private void SetDTCStatusMask(MCDRequestParameters src, MCDRequestParameters dest) throws MCDException
	{
		long lSize = src.getCount();
		for (long lIndex = 0; lIndex < lSize; lIndex++)
		{
			MCDValue srcValue = src.getItemByIndex(lIndex).getValue();
			dest.getItemByIndex(lIndex).setValue(srcValue);
		}
	}
}
