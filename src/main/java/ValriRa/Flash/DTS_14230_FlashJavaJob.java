/*
 * Downloads the flash data of a diagnostic flash session to a device over a logical link, then
 * reports one final result with a return code and a message. execute checks the session and walks
 * its data blocks, and downloadDatablock walks each block's segments. For each segment three
 * services run in a fixed order: requestDownload, then transferData, then exitDownload, and the
 * first failure ends the whole job. m_message and m_return_code carry failure details back up the
 * call chain. m_transferBlockSize is written by requestDownload and consumed by transferData.
 * Progress and intermediate messages go out through the job API while the transfer runs.
 */
package ValriRa.Flash;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashDataBlocks;
import asam.d.MCDDbFlashSegment;
import asam.d.MCDDbFlashSegments;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDValue;
import asam.job.FlashJobTemplate;

/**
 * Implements the flash job template, so the runtime supplies the link, the job API, the job object
 * and the session in one execute call.
 */
public class DTS_14230_FlashJavaJob implements FlashJobTemplate
{
	/**
	 * These four handles are set at the start of execute and read by every helper, so no helper
	 * can run before execute has stored them.
	 */
	MCDJobApi				m_jobHandler; //!< Job API handle
	MCDLogicalLink		     m_link; //!< Logical link
	MCDFlashJob			     m_apiJobObject; //!< API job object of this job
	MCDDbFlashSession        m_session; //!< The session defining the FlashData data to download

	/**
	 * Set to 1 on most failure paths, but execute always passes a literal code to setResult, so
	 * the final code does not come from this field.
	 */
	private long			m_return_code = 0L;
	/**
	 * Chunk size taken from the TREP response parameter of RequestDownload; transferData
	 * decrements it once per segment before using it.
	 */
	private long		    m_transferBlockSize;
	/**
	 * Holds the latest status or error text; execute sends it as the final message when a block
	 * download returns false.
	 */
	private	String	        m_message = "ok";

	/**
	 * Sends exactly one final result on every path that reaches setResult; inputParameters is not
	 * read.
	 */
	public void execute(
			MCDRequestParameters inputParameters,
			MCDJobApi jobHandler,
			MCDLogicalLink link,
			MCDFlashJob apiJobObject, 
			MCDDbFlashSession session
                      ) throws MCDException {
             	
		// The fields must be set before reportIntermediateMessage is called below, because it
		// builds its result from m_apiJobObject, m_link and m_jobHandler.
		m_jobHandler	  = jobHandler;
		m_link            = link;
		m_apiJobObject    = apiJobObject;
		m_session         = session;

		long	                 lBlocks;
		long                     lb;
	    String                   strSession;

		// Sent before the null check, so even a job with no session first reports that it is
		// entering.
		reportIntermediateMessage(">>> Entering: DTS_14230_FlashJavaJob <<<");

		try {
			//------------------------------------------------------------
			// Check if session is assigned
			//------------------------------------------------------------
			if (session == null) {
				// A missing session ends the job with code 1 and no device communication.
				setResult(1L, "No flash session assigned!"); 
				return;
			}

			//------------------------------------------------------------
			// Check if session contains any FlashData Blocks
			//------------------------------------------------------------
			strSession = session.getShortName();
			// An empty block collection is treated as a failure with code 1, not as a successful
			// job with nothing to do.
			MCDDbFlashDataBlocks blocks = session.getDbDataBlocks();
			lBlocks = blocks.getCount();
			if (lBlocks <= 0L) {
				setResult(1L, "No data blocks contained in session: " + strSession);
				return;
			}
			//------------------------------------------------------------
			// Download Flash Data Blocks (loop on whole collection)
			//------------------------------------------------------------
			for (lb = 0L; lb < lBlocks; lb ++) {
				// Blocks are downloaded strictly in index order, and the loop stops at the first
				// block that fails.
				MCDDbFlashDataBlock block = blocks.getItemByIndex(lb); 

				// On failure, downloadDatablock has already put the reason in m_message, which
				// becomes the final message here.
				if (downloadDatablock(block) == false)
				{
					setResult(1L, m_message);
					return;
				}
			}
			
			// Code 0 is reported only after every block and every segment has passed all three
			// services.
			m_message = ">>> Finished: DTS_14230_FlashJavaJob <<<";
			setResult(0L, m_message); 

		}
		catch (MCDException ex) {
			// Catches errors raised directly in execute, such as from reading the session or its
			// block collection, and turns the error's code description into a final result with
			// code 1.
			MCDError error = ex.getError();
			m_return_code  = 1L;
			m_message  = error.getCodeDescription();
			setResult(m_return_code, m_message); 

			return;
		}
	}
	//------------------------------------------------------------------------------------------------------------
	// download one data block
	//------------------------------------------------------------------------------------------------------------
	private boolean downloadDatablock(MCDDbFlashDataBlock block) {

		try {
		    MCDDbFlashSegments segments = null;
		    long lSegs = 0L;
			long    lS, targetOffset;
		    String    strBlock, strSegment;
		    //------------------------------------------------------------
		    // query the required attributes of the data block
		    //------------------------------------------------------------
			strBlock     = block.getShortName();
			// The block's address offset is added to each segment's source start address in both
			// requestDownload and exitDownload, so all segments of a block share this offset.
			targetOffset = block.getAddressOffset();
		
            //------------------------------------------------------------
            // get flash segments of this data block
			//------------------------------------------------------------
			try {
				// A failure here gets its own message naming the block, instead of the generic
				// error description used by the outer catch.
				segments = block.getDbFlashSegments(); 
     			lSegs    = segments.getCount();
         	}
 			catch (MCDException ex) {
        		m_message = "Cannot get flash segments from data block " + strBlock;
        		return false; //-->
        	}
            //------------------------------------------------------------
            // download all available segments
            //------------------------------------------------------------
        	for (lS = 0L; lS < lSegs; lS ++) {
        		// Segments are processed one after another; a block with zero segments passes
        		// straight through as success.
        		MCDDbFlashSegment segment = segments.getItemByIndex(lS);
        
        		//------------------------------------------------------------
        		// query required attributes of the segment element
        		//------------------------------------------------------------
    			strSegment = segment.getShortName();
    			
    			// lStart is the segment's address before the block offset is added, and lSize is
    			// the uncompressed size, which transferData uses as the number of bytes to send
    			// from bbData.
    			long	lStart = segment.getSourceStartAddress();
    			long	lSize  = segment.getUncompressedSize();
    			byte[]  bbData = null;
                 
				//------------------------------------------------------------
				// get data from the segment element
				//------------------------------------------------------------
				bbData = segment.getBinaryData();
	                
				//------------------------------------------------------------
				// send intermediate message
				//------------------------------------------------------------
				m_message = "Download Segment \"" + strSegment + "\":   Start Address = 0x" + 
				 Integer.toHexString((int)lStart).toUpperCase() + "    Size = " + 
				 Integer.toString((int)lSize).toUpperCase() + " (0x" +
				 Integer.toHexString((int)lSize).toUpperCase() + ") Byte";

				// Each segment is announced before its download starts. The three services below
				// must stay in order: RequestDownload supplies the block size that TransferData
				// needs, and RequestTransferExit closes the sequence.
				reportIntermediateMessage(m_message);
	                
				//------------------------------------------------------------
				// execute the customized RequestDownload service
				//------------------------------------------------------------
				if (requestDownload(lStart, lSize, targetOffset) == false)
					return false; //-->
				
				//------------------------------------------------------------
				// execute the customized TransferData service
				//------------------------------------------------------------
				if (transferData(lSize, bbData) == false)
					return false; //-->
				
				//------------------------------------------------------------
				// execute the RequestTransferExit service
				//------------------------------------------------------------
				if (exitDownload(lStart, lSize, targetOffset) == false)
					return false; //-->
        	}
    	}
        catch (MCDException e) {
        	// Covers errors from reading segment attributes or data; the helpers catch their own
        	// service errors and return false instead.
        	m_return_code = 1L;
        	m_message = e.getError().getCodeDescription();
        	return false;
        }

        // Reached only when every segment of the block has completed all three services.
        return true;
    }

	//------------------------------------------------------------------------------------------------------------
	// download - RequestDownload service
	// Note: In this implementation the following assumptions are made:
	// - hardcoded name of the RequestDownload service
	// - hardcoded name of the parameters for NOMAB
	// - hardcoded name of the parameters for NOMSB
	// - assumes that MA and UCMS are shortname id comparam is used in the DB 
	// - assumes that the resulting transfer block size is response parameter TREP 
	//------------------------------------------------------------------------------------------------------------
	private boolean requestDownload(long lStartAddr, long lSize, long targetOffset) {

		// The service is looked up by this exact short name on the link, so the device database
		// must define it under that name.
		String 	        downloadServiceName = "RequestDownload";
		String 	        strTmp;
		MCDDiagComPrimitive    downloadService;
  
		// Used as the prefix of every error message from this method, naming the failing step.
		strTmp = "downloadData/" + downloadServiceName;
 
 		try {
			// Creation failure returns before any request parameter is touched, so nothing needs
			// removing from the link.
			downloadService = m_link.createDiagComPrimitiveByName(downloadServiceName);
		}
		catch (MCDException ex) {
			m_return_code = 1L;
			m_message = strTmp + ": service creation failed.";

			return false;
		}

		try {
	        MCDRequest             request = null;
        	MCDRequestParameters   reqParams = null;
        	MCDRequestParameter    reqParam = null;
        	MCDValue               paramValue = null;
        	String                 reqParamName;
        	
            //------------------------------------------------------------
            // get request object from the RequestDownload service 
            //------------------------------------------------------------
			request = downloadService.getRequest();
        
			//------------------------------------------------------------
			// Get parameters of the request:
			// for simplicity there is no validity check between similar
			// parameter, e.g. NOMAB, DFID Format or NOMSB
			//------------------------------------------------------------
			reqParams = request.getRequestParameters();
          
            //------------------------------------------------------------
            // NOMAB: Number Of Memory Address Bytes in Format of Addressing
            //------------------------------------------------------------
            reqParamName = "NOMAB";
            reqParam = reqParams.getItemByName(reqParamName);
            paramValue = reqParam.createValue();
            paramValue.setUint32(32L);                 // for simplicity we hardcode the value of
            reqParam.setValue(paramValue);               // the NOMAB parameter 32L

            //------------------------------------------------------------
            // NOMSB: Number Of Memory Size Bytes in Format of Addressing
            //------------------------------------------------------------
            reqParamName = "NOMSB";
            reqParam = reqParams.getItemByName(reqParamName);
            paramValue = reqParam.createValue();
            paramValue.setUint32(32L);                 // for simplicity we hardcode the value of
            reqParam.setValue(paramValue);               // the NOMSB parameter to 32L
            
            //------------------------------------------------------------
            // we assume that MA is shortname id comparam
            //------------------------------------------------------------
            reqParamName = "MA";
            reqParam = reqParams.getItemByName(reqParamName);
            paramValue = reqParam.createValue();
            // The memory address sent is the segment start plus the block offset, for example
            // 0x1000 + 0x8000 = 0x9000.
            paramValue.setUint32(lStartAddr + targetOffset);
            reqParam.setValue(paramValue);
            
            //------------------------------------------------------------
            // we assume that UCMS is shortname id comparam
            //------------------------------------------------------------
            reqParamName = "UCMS";
            reqParam = reqParams.getItemByName(reqParamName);
            paramValue = reqParam.createValue();
            // The memory size is the segment's uncompressed size, which matches the byte count
            // transferData later sends.
            paramValue.setUint32(lSize);
            reqParam.setValue(paramValue);
            
		}
		catch (MCDException ex) {
            m_return_code = 1L;
            m_message = strTmp + ": service configuration failed, " +
            ex.getError().getCodeDescription();
        			
			return false;
		}
  
		try {
       
			// Runs synchronously, so the device's answer, including TREP, is available as soon as
			// this returns.
			MCDResult        result = downloadService.executeSync();
			int iState;
  
			iState = result.getResultState().getExecutionState();

			// Any execution state other than 25353 counts as failure; the primitive is removed
			// from the link before returning.
			if (iState != 25353) {
				m_link.removeDiagComPrimitive(downloadService);
				m_return_code = 1L;
        	  	m_message = strTmp + ": service execution failed.";
        	  	return false;
			}        
                
			//------------------------------------------------------------
            // get Transfer data block size from response parameter TREP
            //------------------------------------------------------------
			m_transferBlockSize = result.getResponses().getItemByIndex(0L).getResponseParameters().getItemByName("TREP").getValue().getUint32();
			// The primitive is removed after TREP has been read, since the value is taken from
			// this result.
			m_link.removeDiagComPrimitive(downloadService);
		}
        catch (MCDException ex) {
            m_return_code = 1L;
            m_message = strTmp + ": service execution failed, " +
            ex.getError().getCodeDescription();
        	return false;
        }
   
		return true;
	}

	//------------------------------------------------------------------------------------------------------------
	// download - TransferData service
	// Note: In this implementation the following assumptions are made:
	// - hardcoded name of the TransferData service
	// - hardcoded name of the parameters for TRTP
	//   TRTP is assumed short name identifyer of element type comparam
	//------------------------------------------------------------------------------------------------------------
	private boolean transferData(long lSize, byte[] bbData) {
 
       
		try { 
			String          downloadServiceName = "TransferData";
			String          reqParamName = "TRTP";
			String			strTmp;
			
			long 	        lOffset, lEnd, ll, l, lProgressPortion;
			short	        sPortion, sPortionLast;

			MCDDiagComPrimitive downloadService;

			strTmp = "downloadData/" + downloadServiceName;
		
			lProgressPortion = 0;
	
			try {
				// One TransferData primitive is created per segment and reused for every chunk,
				// then removed after the last chunk.
				downloadService = m_link.createDiagComPrimitiveByName(downloadServiceName);
			}
			catch (MCDException ex) {
				m_return_code = 1L;
				m_message = strTmp + ": service creation failed, ";
	
				return false;
			}  
		
			try {
		        MCDRequest   request = null;
		        MCDRequestParameters requestParams = null;
		        MCDRequestParameter  requestParam = null;
		        
		        MCDValue             paramValue = null;
		        byte                 byteToTransfer[];
		        boolean              bClearArray = false;
		               
	            //------------------------------------------------------------
	            // get request object from the TransferData service 
	            //------------------------------------------------------------
				request = downloadService.getRequest();
				requestParams = request.getRequestParameters();
					  
			
				//------------------------------------------------------------
	            // we assume that TRTP is an element type comparam
	            //------------------------------------------------------------
				requestParam = requestParams.getItemByName(reqParamName);
				// The existing value of TRTP is fetched once and refilled for each chunk instead
				// of creating a new value per chunk.
				paramValue = requestParam.getValue();

				//------------------------------------------------------------
	            // determine transfer data block size from TREP
	            //------------------------------------------------------------
				lOffset = 0L;
				// Relies on requestDownload having just refreshed m_transferBlockSize; calling
				// this twice without a new RequestDownload would shrink the chunk size by one more
				// each time.
				m_transferBlockSize --;		// reduced by TRTP information byte
	
				// lEnd is the inclusive index of the last byte in the first chunk, capped to the
				// segment end. Example: TREP 258 gives 257 data bytes, and with lSize 600 the
				// first chunk covers bytes 0 to 256.
				lEnd = lOffset + (m_transferBlockSize) - 1;
				// With lSize 0, lEnd becomes -1, ll becomes 0 and the loop below never runs, so no
				// TransferData is sent and no division by lSize happens.
				if (lEnd >= lSize) lEnd = lSize - 1;

				sPortion = 0;
				// 1% is reported at once, then sPortionLast is reset to 0 so the 10% steps are
				// measured from zero.
				sPortionLast = 1; // set progress value to 1% if job was started
              
				//------------------------------------------------------------
	            // set progress value to indicate that job is alive
	       		//------------------------------------------------------------
				m_jobHandler.setProgress(m_link, m_apiJobObject, sPortionLast);
				sPortionLast = sPortion;

				//------------------------------------------------------------
	            // transfer total data
	       		//------------------------------------------------------------
				ll = lEnd - lOffset + 1;
				// All chunks but the last share this array size; the buffer is reallocated only
				// when the final, shorter chunk is reached.
				byteToTransfer = new byte[(int)ll];

				while (lOffset < lSize)
				{
					for (l = 0; l < ll; l ++)
					{
						// Copies the current chunk out of the segment data; if bbData holds fewer
						// than lSize bytes this throws and the outer Exception catch reports a
						// failed transfer.
						byteToTransfer[(int)l] = bbData[(int)(lOffset + l)];
					}

					// Set only after the final chunk's buffer has been reallocated, so the value
					// is cleared just before the shorter array is written into it.
					if (bClearArray == true)
					{
						paramValue.clear();
					}

					//------------------------------------------------------------
					// send TRTP + transfer data
		       		//------------------------------------------------------------
					paramValue.setBytefield(byteToTransfer);
					// The value must be set back on the parameter after each change so the next
					// executeSync sends the new chunk.
					requestParam.setValue(paramValue);
					
					try {

						// Each chunk is a separate synchronous request, so chunks reach the device
						// in address order.
						MCDResult        result = downloadService.executeSync();
						int              iState;
                  
                  		iState = result.getResultState().getExecutionState();
                  		// The same 25353 state check as in requestDownload is applied to every
                  		// chunk; the first failing chunk stops the segment.
                  		if (iState != 25353)
						{
                  			m_link.removeDiagComPrimitive(downloadService);
                  			m_return_code = 1L;
                  			m_message = strTmp + ": service execution failed.";

                  			return false; //-->
                  		}
					}
					catch (MCDException ex) {
                		if (ex.getError().getCode() == 0xff02L) {
                			m_return_code = 10L;
                		}
                		else {
                			m_return_code = 1L;
                		}

                		m_return_code = 1L;
                		m_message = strTmp + ": service execution failed, " +
                		ex.getError().getCodeDescription();
                
                		return false; //-->
					}

					// Counts bytes sent so far, for example 257, then 514, then 600 in the
					// 600-byte case.
					lProgressPortion += ll;
					// Integer percent of the segment sent: 257*100/600 = 42, 514*100/600 = 85,
					// 600*100/600 = 100.
					sPortion = (short)(lProgressPortion * 100 /lSize);

					// send progress value if 10% changes reached
					if (sPortion >= (sPortionLast + 10)) {
						//------------------------------------------------------------
						// set progress value
						//------------------------------------------------------------
						m_jobHandler.setProgress(m_link, m_apiJobObject, sPortion);
						sPortionLast = sPortion;
					}

					//------------------------------------------------------------
					// next offset
					//------------------------------------------------------------
					lOffset = lEnd + 1;
					// Advances to the byte after the previous chunk. Example: after bytes 0 to 256
					// the next chunk covers 257 to 513.
					lEnd    = lOffset + m_transferBlockSize - 1;
					// Hit when the next chunk would reach or pass the end. Example: lOffset 514
					// gives lEnd 770, which is capped to 599, so the last chunk has 86 bytes.
					if (lEnd >= lSize)
					{
						lEnd    = lSize - 1;
						ll      = lEnd - lOffset + 1;
						byteToTransfer = new byte[(int)ll];
 						bClearArray = true;
					}
				}
                
				// Removed only on this success path and on the state-check failure path above.
				m_link.removeDiagComPrimitive(downloadService);

				//------------------------------------------------------------
				// check progress value
           		//------------------------------------------------------------
				if (sPortionLast < sPortion) {
					m_jobHandler.setProgress(m_link, m_apiJobObject, sPortion);
				}

				return true; //-->
            
			} 
			catch (MCDException ex) {
            
				m_return_code = 1L;
				m_message = strTmp + ", service execution failed.";
  
				return false; //-->
			}
    
		} catch (Exception e) {
			// Catches runtime errors that the MCD catches do not, such as an index past the end of
			// bbData, and puts the exception text in the message.
			m_return_code = 1L;
			m_message = "downloadData/TransferData: transfer failed, " + e;
			return false; //-->
		}
	}
  
	//------------------------------------------------------------------------------------------------------------
	// download - RequestTransferExit 
	// Note: In this implementation the following assumptions are made:
	// - hardcoded name of the RequestTransferExit service
	//------------------------------------------------------------------------------------------------------------
	private boolean exitDownload(long lStartAddr, long lSize, long targetOffset) {

		// Looked up by this exact short name on the link; no request parameters are set before
		// execution.
		String        downloadServiceName = "RequestTransferExit";
		String	      strTmp;

		MCDDiagComPrimitive downloadService;

		strTmp = "downloadData/" + downloadServiceName;
    
		try {
			downloadService = m_link.createDiagComPrimitiveByName(downloadServiceName);
		}
		catch (MCDException ex) {
			m_return_code = 1L;
			m_message = strTmp + ": service creation failed.";
     
			return false;
		}

		try {
        
			MCDResult           result = downloadService.executeSync();
			int                 iState;
      
			iState = result.getResultState().getExecutionState();
			// The primitive is removed before the state is checked, so it is released on both
			// success and state failure.
			m_link.removeDiagComPrimitive(downloadService);

			// 25353 is the same success state that the other two services require.
			if (iState == 25353) 
				return true; //-->

			m_return_code = 1L;
			m_message = strTmp + ": service execution failed.";
                  
			return false; 
		}
		catch (MCDException ex) {
			m_return_code = 1L;
			m_message = strTmp + ": service execution failed.";
               
			return false; //-->
		}
  
	}

	/**
	 * Builds and sends the final result carrying sys_Rcode and sys_message. Any MCDException is
	 * swallowed, so if sending fails the job simply returns without a result.
	 */
	private void setResult(long return_code, String message)
	{
		try {
			// The arguments 1795, 0, "", 0, "", 0 are the same ones reportIntermediateMessage uses
			// to create its result.
			MCDResult result = m_apiJobObject.createResult(
					1795, 0, "", 0, "", 0);
			MCDResponses responses = result.getResponses();
			// The response is attached at the database location of the link's database object, so
			// the response parameters sys_Rcode and sys_message must exist there.
			MCDResponse response = responses.add(m_link.getDbObject().getDbLocation(), true);
			MCDResponseParameter respParameter = response.
				getResponseParameters().getItemByName("sys_Rcode");
			// Each value is created from the parameter's own data type before it is filled, so the
			// numeric code and the text fit their declared types.
			MCDValue value = m_jobHandler.createValue(respParameter.getDataType());
			value.setUint32(return_code);
			respParameter.setValue(value);
			respParameter = response.
				getResponseParameters().getItemByName("sys_message");
		
			value = m_jobHandler.createValue(respParameter.getDataType());
			value.setValueAsString(message); 
			respParameter.setValue(value);

			// Sending the final result here is the job's last output; execute returns right after
			// each call.
			m_jobHandler.sendFinalResult(result);
		} catch (MCDException ex) {
		}
	}

	/**
	 * Sends one status text as an intermediate result with sys_Rcode fixed at 0, so progress
	 * messages never carry an error code. Errors while building or sending it are swallowed, so a
	 * failed report never stops the download.
	 */
	private void reportIntermediateMessage(String message)
	{
		MCDResults		results = null;
		MCDResult		result = null;
		MCDResponses		responses = null;
		MCDResponse		response = null;
		MCDResponseParameter	responseParameter = null;
		MCDValue		valRes = null;

		try {
			// Intermediate results go out as a collection holding this single result, unlike
			// setResult, which sends one result.
			results = m_apiJobObject.createResultCollection();

			result = m_apiJobObject.createResult(1795, 0, "", 0, "", 0);

			responses = result.getResponses();
			response = responses.add(m_link.getDbObject().getDbLocation(), true);
			
			// responseParameter: sys_message
			responseParameter = response.getResponseParameters().getItemByName("sys_message");
			valRes = m_jobHandler.createValue(responseParameter.getDataType());
			valRes.setValueAsString(message);
			responseParameter.setValue(valRes);

			// responseParameter: sys_Rcode = 0
			responseParameter = response.getResponseParameters().getItemByName("sys_Rcode");
			valRes = m_jobHandler.createValue(responseParameter.getDataType());
			// Code 0 marks the message as informational, whatever the job's final outcome turns
			// out to be.
			valRes.setUint32(0);
			responseParameter.setValue(valRes);

			results.addWithContent(result);

			// Delivered while the job is still running; the final result from setResult comes
			// later.
			m_jobHandler.sendIntermediateResults(results);
		} catch (MCDException ex) {
		}
	}
}
