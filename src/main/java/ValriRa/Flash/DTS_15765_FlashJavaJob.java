/*
 * Runs a flash job that sends every data block of the given flash session to the ECU one segment
 * at a time, through three diagnostic services in fixed order: RequestDownload, then TransferData
 * once per chunk, then RequestTransferExit. execute stores the job handler, link and job object in
 * fields that every helper reads to create services and report results. requestDownload stores the
 * block length from its response in m_transferBlockSize, and transferData_sync then cuts the
 * segment into chunks of that size, so the two must run in that order. A failing step reports a
 * final result with code 1 through setResult and returns false, and that false travels back up to
 * execute. A full run ends with a final result of code 0, while progress text goes out as
 * intermediate results.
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
import asam.d.MCDFlashSegmentIterator;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDValue;
import asam.job.FlashJobTemplate;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Description of a flash Java job.
 * Downloads all data blocks of the assigned flash session segment by segment
 * using the services RequestDownload, TransferData and RequestTransferExit.
 */

public class DTS_15765_FlashJavaJob implements FlashJobTemplate
{
  /**
   * Entry point of the flash job.
   *
   * @param inputParameters Job Input Parameters, filled by Client application.
   * @param jobHandler Gives access to result reporting functions, using callback interface. For further information see: {@link MCDJobApi}.
   * @param link Initialized link to the communication node of the flash step.
   * @param apiJobObject Contains properties of the job instance, as well as accessors to result reporting and progress indication.
   * @param session Flash session this job is assigned to.
   *
   */
  public void execute(MCDRequestParameters inputParameters, MCDJobApi jobHandler, MCDLogicalLink link,
                      MCDFlashJob apiJobObject, MCDDbFlashSession session) throws MCDException
  {
    // These fields are assigned before anything else because reportIntermediateMessage and
    // setResult read m_link, m_apiJobObject and m_jobHandler, including the call a few lines
    // below.
    m_jobHandler = jobHandler;
    m_link = link;
    m_apiJobObject = apiJobObject;
    
    // Both flags are forced off on every run, so the per-segment file dump and the elapsed-time
    // report stay disabled whatever the field initializers say.
    m_bWriteToFile = false;
    m_bTimeMeasurement = false; 

    String strSessionName = ""; 

    MCDDbFlashDataBlocks flashDataBlocks = null; 
    MCDDbFlashDataBlock flashDataBlock = null; 

    long lNumberOfBlocks = 0;
  
    long lStartTime = 0;
    long lBlockCounter = 0;

    reportIntermediateMessage(">>> Entering: DTS_15765_FlashJavaJob <<<");
    
    try 
    {
      // A missing session ends the job with result code 1 before any service is created.
      if(session == null)
      {
        setResult(1, "No flash session assigned!");
        return;
      }
      
      strSessionName = session.getShortName();
      reportIntermediateMessage(">>> FlashSession: " + strSessionName);

      flashDataBlocks = session.getDbDataBlocks();	
      lNumberOfBlocks = flashDataBlocks.getCount();
	
      // A session whose block count is 0 is reported as a failure rather than as a success that
      // sent nothing.
      if(!(lNumberOfBlocks > 0))
      {
        setResult(1, "No data blocks contained in session: " + strSessionName);
        return;
      }
      
      if(m_bTimeMeasurement)
      {
        lStartTime  = System.currentTimeMillis();
      }
      
      // Blocks are sent in index order. The first block that fails stops the loop, and later
      // blocks are never touched; downloadDatablock has already sent the code 1 result, so execute
      // only returns.
      for(lBlockCounter = 0; lBlockCounter < lNumberOfBlocks; lBlockCounter++)
      {
        flashDataBlock = flashDataBlocks.getItemByIndex(lBlockCounter); 

        if(!downloadDatablock(flashDataBlock))
        {
          return;
        }
      }

      if(m_bTimeMeasurement)
      {
        reportIntermediateMessage("Elapsed Time: " + (System.currentTimeMillis() - lStartTime) + " ms");
      }
      
      // Reached only when every block returned true.
      setResult(0, ">>> Finished: DTS_15765_FlashJavaJob <<<");
      return;
    }
    catch(MCDException ex)
    {
      // Exceptions from reading the session, such as getDbDataBlocks or getItemByIndex, become a
      // code 1 result carrying the error's code description.
      setResult(1, ex.getError().getCodeDescription());
      return;
    } 
  }

  /**
   * Sends each segment of one data block through request, transfer and exit, and returns true only
   * when every segment passed all three. The block's address offset is added to each segment's
   * source start address to form the target address. A failing step returns false at once, and
   * that step has already reported the final result.
   */
  private boolean downloadDatablock(MCDDbFlashDataBlock flashDataBlock)
  {
    MCDDbFlashSegments flashSegments = null; 
    MCDDbFlashSegment flashSegment = null; 

    StringBuffer sMessage = null;

    String strBlockName = ""; 
    String strSegmentName = ""; 

    long lNumberOfSegments = 0; 
    long lTargetOffset = 0; 
    long lSegmentCounter = 0; 
    long lSegmentStartAddress = 0; 
    long lSegmentSize = 0; 

    try 
    {
      strBlockName = flashDataBlock.getShortName();
      // The offset is read once per block and applied to every segment in it; for example, offset
      // 0x10000 with a segment starting at 0x200 requests address 0x10200.
      lTargetOffset = flashDataBlock.getAddressOffset();

      // Get flash segments
      try 
      {
        // A failure here gets its own message naming the block, instead of the generic code
        // description from the outer handler.
        flashSegments = flashDataBlock.getDbFlashSegments();	
        lNumberOfSegments = flashSegments.getCount();
      } 
      catch(MCDException ex)
      {
        setResult(1, "Cannot get flash segments from data block " + strBlockName);
        return false; // abort download
      } // end try getDbFlashSegments
		   
      for(lSegmentCounter = 0; lSegmentCounter < lNumberOfSegments; lSegmentCounter++)
      {
        flashSegment = flashSegments.getItemByIndex(lSegmentCounter); 
			
        strSegmentName = flashSegment.getShortName();
        lSegmentStartAddress = flashSegment.getSourceStartAddress();
        lSegmentSize = (int) flashSegment.getUncompressedSize();
        
        // When dumping is on, each segment gets its own file in the temp directory, named after
        // the block and segment. transferData_sync writes the chunks into m_FileStream, and the
        // stream is closed after the exit step.
        if(m_bWriteToFile)
        {
          try
          {
            FileOutputStream out = new FileOutputStream(System.getProperty("java.io.tmpdir") + "\\" + strBlockName + "_" + strSegmentName + ".txt");
            m_FileStream = new PrintStream (out);    
            
          }
          catch (IOException e)
          {        
          }
        }
        
        sMessage = new StringBuffer("Download Segment \"");
        sMessage.append(strSegmentName);
        sMessage.append("\":   Start Address = 0x");
        // The address and size are printed in upper-case hex through int casts; a size of 4096
        // appears as "4096 (0x1000) Byte".
        sMessage.append(Integer.toHexString((int)lSegmentStartAddress).toUpperCase());
        sMessage.append("    Size = ");
        sMessage.append(Integer.toString((int)lSegmentSize).toUpperCase());
        sMessage.append(" (0x" + Integer.toHexString((int)lSegmentSize).toUpperCase());
        sMessage.append(") Byte");
        reportIntermediateMessage(sMessage.toString());
          
        // The order matters: requestDownload sets m_transferBlockSize, which transferData_sync
        // needs, and exitDownload closes the transfer that the request opened.
        if(!requestDownload(lSegmentStartAddress, lSegmentSize, lTargetOffset))
        {
      	return false; // request download failed
        }
        if(!transferData_sync(flashSegment))
        {
      	return false; // transfer failed
        }
        if(!exitDownload())
        {
      	return false; // exit download failed
        }
        
        if(m_bWriteToFile)
        {
          m_FileStream.close();
        }
      } // end for
    }
    catch(MCDException ex)
    {
      // This catches exceptions from reading block or segment attributes, such as names, addresses
      // and sizes.
      setResult(1, ex.getError().getCodeDescription());
      return false; // abort download
    } // end try

    return true; // download successful
  }

  /**
   * Creates, fills and runs one RequestDownload primitive for a segment. On a positive response it
   * stores the value of response parameter MNOBL in m_transferBlockSize. It returns false after
   * reporting code 1 if creation, configuration or execution throws, or if the response is not
   * positive.
   */
  private boolean requestDownload(long lSegmentStartAddress, long lSegmentSize, long lTargetOffset)
  {
    MCDDiagComPrimitive downloadService = null;
    MCDResult result = null;
		
    MCDRequest request = null;
    MCDRequestParameters requestParameters = null;
    MCDRequestParameter requestParameter = null;
    MCDValue requestParameterValue = null;
    StringBuffer sMessage = null;
		
    String strRequestParameterName = "";
    String strDownloadServiceName = "";
    String strMethodName = "requestDownload";
    long lNegativeResponseCode = 0;    
    int iState = 0;

    strDownloadServiceName = "RequestDownload";

    try 
    {
      downloadService = m_link.createDiagComPrimitiveByName(strDownloadServiceName);
    }
    catch(MCDException ex)
    {
      sMessage = new StringBuffer("Error during ");
      sMessage.append(strMethodName);
      sMessage.append(": Service creation of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed.");
      setResult(1, sMessage.toString());
      return false;
    }

    try
    {
      request = downloadService.getRequest();
      requestParameters = request.getRequestParameters();
      // NOMAB and NOMSB both get the fixed value 32 for every segment; only MA and UCMS depend on
      // the segment.
      strRequestParameterName = "NOMAB";
      requestParameter = requestParameters.getItemByName(strRequestParameterName);
      requestParameterValue = requestParameter.createValue();
      requestParameterValue.setUint32(32);
      requestParameter.setValue(requestParameterValue);

      strRequestParameterName = "NOMSB";
      requestParameter = requestParameters.getItemByName(strRequestParameterName);
      requestParameterValue = requestParameter.createValue();
      requestParameterValue.setUint32(32);
      requestParameter.setValue(requestParameterValue);

      strRequestParameterName = "MA";
      requestParameter = requestParameters.getItemByName(strRequestParameterName);
      requestParameterValue = requestParameter.createValue();
      // MA receives the segment's source start plus the block offset, and UCMS receives the
      // segment's uncompressed size passed in from downloadDatablock.
      requestParameterValue.setUint32(lSegmentStartAddress + lTargetOffset);
      requestParameter.setValue(requestParameterValue);

      strRequestParameterName = "UCMS";
      requestParameter = requestParameters.getItemByName(strRequestParameterName);
      requestParameterValue = requestParameter.createValue();
      requestParameterValue.setUint32(lSegmentSize);
      requestParameter.setValue(requestParameterValue);
    }
    catch(MCDException ex)
    {
      sMessage = new StringBuffer("Error during ");
      sMessage.append(strMethodName);
      sMessage.append(": Service configuration of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed. ");
      sMessage.append(ex.getError().getCodeDescription());

      setResult(1, sMessage.toString());
      return false;
    }

    try
    {
      result = downloadService.executeSync();
      iState = result.getResultState().getExecutionState();

      // 25353: positive response
      if(iState != 25353)
      {
        MCDResponseParameters respParams = 
          result.getResponses().getItemByIndex(0).getResponseParameters();
			  
        // The NRCC value is masked to its low byte for printing, so 0x131 would print as "0x31",
        // and the NRC parameter's string form is appended after it.
        lNegativeResponseCode = respParams.getItemByName("NRCC").getValue().getUint32();
			  
        sMessage = new StringBuffer("Error during ");
        sMessage.append(strMethodName);
        sMessage.append(": Service execution of ");
        sMessage.append(strDownloadServiceName);
        sMessage.append(" failed. ");
        sMessage.append("Negative response code: 0x");
        sMessage.append(Long.toHexString(0xff & lNegativeResponseCode).toUpperCase());
        sMessage.append(" " + respParams.getItemByName("NRC").getValue().getValueAsString()); // String-Meaning of Negative Response Code

        // The primitive is removed from the link on this negative path as well as after a positive
        // response.
        m_link.removeDiagComPrimitive(downloadService);
        setResult(1, sMessage.toString());
        return false;
      }

      // This keeps the value from the latest RequestDownload, so each segment is chunked with the
      // block length its own request returned.
      m_transferBlockSize = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("MNOBL").
        getValue().getUint32();

      m_link.removeDiagComPrimitive(downloadService);
    }
    catch(MCDException ex)
    {
      sMessage = new StringBuffer("Error during ");
      sMessage.append(strMethodName);
      sMessage.append(": Service execution of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed. ");
      sMessage.append(ex.getError().getCodeDescription());

      setResult(1, sMessage.toString());
      return false;
    }

    reportIntermediateMessage("TransferBlockSize = " + m_transferBlockSize + " Byte");
    return true;
  }

  /**
   * Reads the segment in chunks through a flash segment iterator sized by m_transferBlockSize and
   * sends each chunk in its own TransferData primitive, with a block sequence counter starting at
   * 1. Progress is reported as 0 first, then each time it has risen at least 10 points since the
   * last report, and as 100 at the end. Any failure reports code 1 and returns false.
   */
  private boolean transferData_sync(MCDDbFlashSegment flashSegment)
  {
    MCDDiagComPrimitive downloadService = null;
    MCDRequest request = null;
    MCDRequestParameters requestParameters = null;
    MCDRequestParameter requestParameter = null;
    MCDResult result = null;
    MCDValue requestParameterValue = null;
    StringBuffer sMessage = null;

    String strDownloadServiceName = "";
    String strMethodName = "transferData_sync";

    long lProgressPortion = 0;

    short sPortion = 0;
    short sPortionLast = 1;

    int blockSequenceCounter = 1;
    
    boolean bHasBinaryDataChunk = false;
    byte [] byteToTransfer = null;
    
    strDownloadServiceName = "TransferData";

    try
    {
      lProgressPortion = 0;
      sPortion = 0;
      sPortionLast = 1;
      // Reporting 0 first sets sPortionLast to 0, so the next report waits until 10 percent is
      // reached.
      m_jobHandler.setProgress(m_link, m_apiJobObject, sPortion);
      sPortionLast = sPortion;

      requestParameter = null;
      requestParameterValue = null;

      blockSequenceCounter = 1;
      
      MCDFlashSegmentIterator flashIterator = flashSegment.createFlashSegmentIterator(m_transferBlockSize);
      // The first chunk is fetched before the loop, and bHasBinaryDataChunk starts true, so the
      // body always sends that chunk before hasNextBinaryDataChunk is ever consulted.
      byteToTransfer = flashIterator.getFirstBinaryDataChunk();
      bHasBinaryDataChunk = true;
      while(bHasBinaryDataChunk)
      {
		
        try 
        {
          // A new primitive is created for every chunk and removed again once its response is
          // checked.
          downloadService = m_link.createDiagComPrimitiveByName(strDownloadServiceName);
        }
        catch(MCDException ex)
        {
          sMessage = new StringBuffer("Error during ");
          sMessage.append(strMethodName);
          sMessage.append(": Service creation of ");
          sMessage.append(strDownloadServiceName);
          sMessage.append(" failed.");
          setResult(1, sMessage.toString());
          return false;
        }

        try
        {
          request = downloadService.getRequest();
          requestParameters = request.getRequestParameters();
          // BSC receives the sequence counter and TRPR the chunk bytes.
          requestParameter = requestParameters.getItemByName("BSC");
				
          requestParameterValue = requestParameter.createValue();
          requestParameterValue.setUint32(blockSequenceCounter);
          requestParameter.setValue(requestParameterValue);

          requestParameter = requestParameters.getItemByName("TRPR");
        
          requestParameterValue = requestParameter.createValue();
          requestParameterValue.setBytefield(byteToTransfer);
          requestParameter.setValue(requestParameterValue);
          
          // The bytes copied to the dump file are the same array placed in the request.
          if(m_bWriteToFile)
          {
            m_FileStream.write(byteToTransfer);
          }
        }  
        catch(MCDException ex)
        {
          sMessage = new StringBuffer("Error during ");
          sMessage.append(strMethodName);
          sMessage.append(": Service configuration of ");
          sMessage.append(strDownloadServiceName);
          sMessage.append(" failed. ");
          sMessage.append(ex.getError().getCodeDescription());

          setResult(1, sMessage.toString());
          return false;
        }

        try
        {
          result = downloadService.executeSync();

          // checkResult has already reported code 1, so this path only removes the primitive
          // before returning.
          if(!checkResult(result, strDownloadServiceName))
          {
            m_link.removeDiagComPrimitive(downloadService);
            return false;
          }

          m_link.removeDiagComPrimitive(downloadService);
          downloadService = null;
        }
        catch(MCDException ex)
        {
          sMessage = new StringBuffer("Error during ");
          sMessage.append(strMethodName);
          sMessage.append(": Service execution of ");
          sMessage.append(strDownloadServiceName);
          sMessage.append(" failed.");
          setResult(1, sMessage.toString());
          return false;
        }

        blockSequenceCounter++;
        // The counter wraps from 0xFF to 0x00, not to 1, so the sequence runs 1, 2, ..., 255, 0,
        // 1, and so on.
        if(blockSequenceCounter > 0xFF)
        {
          blockSequenceCounter = 0x00;
        }

        lProgressPortion += byteToTransfer.length;
        // Percentage of this segment sent so far, e.g. 512 of 1000 bytes gives 51. A segment of
        // uncompressed size zero makes this division throw, and the generic handler below reports
        // that as a failure.
        sPortion = (short) (lProgressPortion * 100 / flashSegment.getUncompressedSize());

        // Integer division truncates, so with the last report at 0, chunks that reach 7 and then
        // 13 percent trigger only one report, at 13; the next report then needs 23 or more.
        if(sPortion >= sPortionLast + 10)
        {
          m_jobHandler.setProgress(m_link, m_apiJobObject, sPortion);
          sPortionLast = sPortion;
        }
        
        // The loop ends when the iterator reports no further chunk; otherwise the next chunk is
        // fetched for the next pass.
        bHasBinaryDataChunk = flashIterator.hasNextBinaryDataChunk();
        if(bHasBinaryDataChunk)
        {
          byteToTransfer = flashIterator.getNextBinaryDataChunk();
        }
      } // while
      // 100 is sent after the last chunk whatever the last threshold report was, for example 91.
      m_jobHandler.setProgress(m_link, m_apiJobObject, (short) 100);		
    }	  
    catch(MCDException ex)
    {
      sMessage = new StringBuffer("Error during ");
      sMessage.append(strMethodName);
      sMessage.append(": Service execution of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed. ");
      sMessage.append(ex.getError().getCodeDescription());

      setResult(1, sMessage.toString());
      return false;
    }
    catch(Exception fee)
    {
      // This catches any other exception, such as the ArithmeticException described above, and
      // puts its toString text into the message.
      setResult(1, "Error during " + strMethodName + ": " + fee);
      return false;
    }
    return true;
  }

  /**
   * Runs one RequestTransferExit primitive without setting request parameters and treats state
   * 25353 as positive. A negative response is reported in the same format as in requestDownload:
   * the low byte of NRCC in hex, then the NRC text. On success the primitive is removed from the
   * link.
   */
  private boolean exitDownload()
  {
    MCDDiagComPrimitive downloadService = null;
    MCDResult result = null;
    StringBuffer sMessage = null;
    String strMethodName = "exitDownload";
    String strDownloadServiceName = "";
    int iState = 0;
    long lNegativeResponseCode = 0;

    strDownloadServiceName = "RequestTransferExit";

    try 
    {
      downloadService = m_link.createDiagComPrimitiveByName(strDownloadServiceName);
    }
	    
    catch(MCDException ex)
    {
      sMessage = new StringBuffer("Error during ");
      sMessage.append(strMethodName);
      sMessage.append(": Service creation of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed. ");
      sMessage.append(ex.getError().getCodeDescription());

      setResult(1, sMessage.toString());
      return false;
    }

    try
    {
      result = downloadService.executeSync();
      iState = result.getResultState().getExecutionState();

      // 25353: positive response
      if(iState != 25353)
      {
        MCDResponseParameters respParams = result.getResponses().getItemByIndex(0).getResponseParameters();
        lNegativeResponseCode = respParams.getItemByName("NRCC").getValue().getUint32();
		
        sMessage = new StringBuffer("Error during ");
        sMessage.append(strMethodName);
        sMessage.append(": Service execution of ");
        sMessage.append(strDownloadServiceName);
        sMessage.append(" failed. ");
        sMessage.append("Negative response code: 0x");
        sMessage.append(Long.toHexString(0xff & lNegativeResponseCode).toUpperCase());
        sMessage.append(" " + respParams.getItemByName("NRC").getValue().getValueAsString()); // String-Meaning of Negative Response Code
        
        setResult(1, sMessage.toString());
        return false;
      }
      
      m_link.removeDiagComPrimitive(downloadService);		
    }
    catch(MCDException ex)
    {
      sMessage = new StringBuffer("Error during ");
      sMessage.append(strMethodName);
      sMessage.append(": Service execution of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed. ");
      sMessage.append(ex.getError().getCodeDescription());
      setResult(1, sMessage.toString());
      return false;
    }

    return true; 
  }	

  /**
   * Builds one result holding a single response at the link's database location, fills sys_Rcode
   * and sys_message, and sends it as the job's final result. In this class code 0 marks success
   * and 1 marks failure. An MCDException while building or sending is caught here, so callers go
   * on with their own return value.
   */
  private void setResult(long lReturnCode, String strMessage)
  {
    MCDResult result = null;
    MCDResponses responses = null;
    MCDResponse response = null;

    MCDResponseParameter responseParameter = null;
    MCDValue value = null;

    try 
    {
      result = m_apiJobObject.createResult(1795, 0, "", 0, "", 0);
		
      responses = result.getResponses();
      response = responses.add(m_link.getDbObject().getDbLocation(), true);
     
      responseParameter = response.getResponseParameters().getItemByName("sys_Rcode");
      // Each value is created from the parameter's own data type, then set as a uint32 or as a
      // string.
      value = m_jobHandler.createValue(responseParameter.getDataType());
      value.setUint32(lReturnCode);
      responseParameter.setValue(value);

      responseParameter = response.getResponseParameters().getItemByName("sys_message");
      value = m_jobHandler.createValue(responseParameter.getDataType());
      value.setValueAsString(strMessage);
      responseParameter.setValue(value);

      m_jobHandler.sendFinalResult(result);
    }
    catch(MCDException e)
    {
    }

  }

  /**
   * Uses the same response layout as setResult, with sys_Rcode fixed at 0. It wraps the result in
   * a result collection and sends it through sendIntermediateResults instead of as a final result,
   * so the job keeps running. Exceptions are caught and ignored here too.
   */
  private void reportIntermediateMessage(String message)
  {
    MCDResults results = null;
    MCDResult result = null;
    MCDResponses responses = null;
    MCDResponse response = null;
    MCDResponseParameter responseParameter = null;
    MCDValue valRes = null;

    try
    {      
      results = m_apiJobObject.createResultCollection();
      result = m_apiJobObject.createResult(1795, 0, "", 0, "", 0);
      responses = result.getResponses();
      
      // set a unique reference to response (e.g. the reference to an ASAM MCD Flash server or bus)
      response = responses.add(m_link.getDbObject().getDbLocation(), true);
      
      // the message to be reported
      responseParameter = response.getResponseParameters().getItemByName("sys_message");
      valRes = m_jobHandler.createValue(responseParameter.getDataType());
      valRes.setValueAsString(message);
      responseParameter.setValue(valRes);

      // the return code
      responseParameter = response.getResponseParameters().getItemByName("sys_Rcode");
      valRes = m_jobHandler.createValue(responseParameter.getDataType());
      valRes.setUint32(0);
      responseParameter.setValue(valRes);

      results.addWithContent(result);
      m_jobHandler.sendIntermediateResults(results);
    }
    catch(MCDException e)
    {
    }
  }

  /**
   * Sorts a TransferData result by its execution state. State 25348 is reported with the
   * MCDError's code, severity, static description and vendor description. Any other state except
   * 25353 is treated as a negative response. Both failing cases report code 1 themselves and
   * return false, and bSuccess starts true, so its test in the first branch always holds.
   */
  private boolean checkResult(MCDResult result, String strDownloadServiceName) throws MCDException
  {
    MCDError error = null;
    StringBuffer sMessage = null;
    int iState = 0;
    int iNegativeResponseCode = 0;
    boolean bSuccess = true;

    iState = result.getResultState().getExecutionState();

    // Bus communication error occurred
    if((iState == 25348) && (bSuccess))
    {
      error = result.getError();
					
      sMessage = new StringBuffer("Transfer Data error: ");
      sMessage.append("Bus com error. ");

      sMessage.append("Exception:\n ");											
      sMessage.append("Code: ");
      sMessage.append(error.getCode());
      sMessage.append("\n");										
					
      sMessage.append(" Severity:");
      sMessage.append(error.getSeverity());
      sMessage.append("\n");										
					
      sMessage.append(" StaticErrorString:"); 
      sMessage.append(error.getCodeDescription());
      sMessage.append("\n");										

      sMessage.append(" DynamicErrorString:"); 
      sMessage.append(error.getVendorCodeDescription());
      sMessage.append("\n\n");										

      setResult(1, sMessage.toString());

      bSuccess = false;
    }
    // 25353: positive response
    else if(iState != 25353)
    {
      // The negative response code is taken from byte index 2 of the first response's raw message.
      // Java bytes are signed, so the 0xff mask below turns a byte of -110 back into 0x92 for
      // printing.
      iNegativeResponseCode = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield()[2];
      sMessage = new StringBuffer("Error during ");
      sMessage.append("Transfer Data");
      sMessage.append(": Service execution of ");
      sMessage.append(strDownloadServiceName);
      sMessage.append(" failed. ");
      sMessage.append("Negative response code: 0x");
      sMessage.append(Integer.toHexString(0xff & iNegativeResponseCode).toUpperCase());

      setResult(1, sMessage.toString());
      bSuccess = false;
    }
    else
    {
      bSuccess = true;
    }

    return bSuccess;
  }
  
  /**
   * These are set at the start of execute and shared by all the helpers for creating services and
   * sending results.
   */
  MCDJobApi      m_jobHandler = null;
  MCDLogicalLink m_link = null;
  MCDFlashJob    m_apiJobObject = null;

  /**
   * Written by requestDownload and read by transferData_sync as the chunk size; it is 0 until the
   * first successful request.
   */
  private long   m_transferBlockSize = 0;

  /**
   * Holds the dump file stream for the current segment; it is used only while m_bWriteToFile is
   * true.
   */
  private PrintStream m_FileStream = null;
  
  /**
   * The initializer value true is overwritten with false in execute before any read.
   */
  private boolean m_bWriteToFile = true;
  private boolean m_bTimeMeasurement = false;
}
