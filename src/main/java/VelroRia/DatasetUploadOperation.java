/*
 * Uploads CSV data as a dataset job over a REST API and reports the job id. execute checks
 * permissions, loads optional metadata JSON and creates the job with createJob. It then compresses
 * the CSV with a compressor that has this object as its listener; onData collects the chunks and
 * uploads them as numbered base64 parts. Finally it starts processing and, unless asynchronous,
 * polls the status every three seconds. jobId, buffer, partCount and failure are shared by these
 * steps, so they must run in this order.
 */
package VelroRia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Upload data to dataset function.
 */

public class DatasetUploadOperation extends AbstractExporter implements ExportOperation, Listener {
	
	/**
	 * Set by onData, which cannot throw QueryException; execute rethrows it after all parts are
	 * sent.
	 */
	private QueryException failure;
	/**
	 * Holds compressed bytes until they near the part limit of 9 × 1024 × 1024 = 9,437,184 bytes.
	 */
	private ByteArrayBuffer buffer;
	/**
	 * Incremented before each upload, so part numbers start at 1.
	 */
	private int partCount =0;
	private String statusMessage;
	private String jobId;
	private String csvFileLocation;
	private String csvContent;
	private InputStream contentStream;
	private String tempFilePath=null;
	
	@Override
	public String getOutput(){
		return null;
	}
	
	@Override
	public void execute(Request req)  throws QueryException {
		initialize(req);
		String tmpWrite =properties.get("__httptestfile");
		// In offline tests with __httptestfile set, every uploaded part is also written to that
		// path with .temp appended.
		if(!StringUtil.isEmpty(tmpWrite) && StringUtil.toBoolean(properties.get("__isOfflineTest"),false)){
			tempFilePath = tmpWrite+".temp";
		}
		
		
		Connection2 con =(Connection2) req.getAttribute("connection");
		
		csvFileLocation =properties.get("CSVFileLocation");
		// Reading a file from disk needs the diskio permission; the other sources do not.
		if(!StringUtil.isEmpty(csvFileLocation)){
			con.checkPermission("diskio","UploadCSVToDataset");
		}
		csvContent = properties.get("CSVContent");
		contentStream = (InputStream)req.getAttribute("stream:content");
		String type = properties.get("DataSetName");
		
		String operation = properties.get("Operation");
		String currentContext = properties.get("AppName");
		// Each known Operation value needs its matching permission; a value other than these four
		// is checked by none of them here.
		if(StringUtil.areEqual(operation,"Append")){
			con.checkPermission("insert",operation);
		}
		if(StringUtil.areEqual(operation,"Overwrite")){
			con.checkPermission("update",operation);
		}
		if(StringUtil.areEqual(operation,"Upsert")){
			con.checkPermission("upsert",operation);
		}
		if(StringUtil.areEqual(operation,"Delete")){
			con.checkPermission("delete",operation);
		}
		
		
		
		String location = properties.get("MetadataFilesLocation");
		String metadataJson = "";
		
		// A directory is resolved to <DataSetName>.json inside it; when that path is not a file,
		// the metadataString property is used instead.
		if(!StringUtil.isEmpty(location) && StringUtil.isDirectory(location)){
				location =StringUtil.combinePath(location,type+".json"); 
		}
		if(!StringUtil.isEmpty(location) && StringUtil.isFile(location)){
			metadataJson = FileStore.readText(this.output,location,2);
		}else{
			metadataJson =properties.get("metadataString");
		}
		
		
		createJob(type,properties.get("Operation"),StringUtil.normalize(metadataJson),currentContext);
		// Parts are sent only when the create call returned an id.
		if(!StringUtil.isEmpty(jobId)){
			this.sendCsvParts();
			if(failure!=null){
				throw failure;
			}
		}
        startProcessing();
        
        // With AsyncBulkOperation true, execute returns right after starting processing and leaves
        // the job running.
        if(!StringUtil.toBoolean(properties.get("AsyncBulkOperation"),false)){
        	waitForCompletion(this.pollStatus());
        }
        
        output.put("Id",jobId);
        output.put("Success","true");
        output.commit();
	}
	
	private void waitForCompletion(String status) throws QueryException{

        // Loops until one of the three end states, sleeping 3 seconds between GET requests; an
        // exception during the sleep is logged and rethrown wrapped.
        while (!StringUtil.areEqual(status,"Completed") &&
                !StringUtil.areEqual(status,"CompletedWithWarnings") && !StringUtil.areEqual(status,"Failed")) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            	ExceptionLogger.log(e);
				throw ExceptionUtil.wrap(e);
            }

            status = this.pollStatus();
        }

        if (StringUtil.areEqual(status,"failed")) {
            throw ErrorFactory.create(0, "Inserting data to dataset failed. {0}", new Object[] {statusMessage});
        }

    }
	
	private String pollStatus() throws QueryException{
		// Only the first returned record is read; StatusMessage is kept for the failure error.
		JsonRecord[] resp =this.request(properties.get("baseurl")+UrlUtil.apiPath(properties)+"InsightsExternalData/" + jobId, "GET");
        statusMessage = resp[0].get("StatusMessage");
        return resp[0].get("Status");
	}
	
	private void startProcessing() throws QueryException{
        // Clears fields left from earlier requests so that the PATCH sends only Action=Process.
        requestBody.clear();
        setJson("/json/Action", "Process");
        request(properties.get("baseurl")+UrlUtil.apiPath(properties)+"InsightsExternalData/" + jobId, "PATCH");
	}
	
	private String createJob(String name, String operation, String metadataJson, String currentContext) throws QueryException{
        
        // Container and metadata are sent only when non-empty; the id of the first returned record
        // becomes jobId.
        setJson("/json/EdgemartAlias",name);
        setJson("/json/Format","CSV");
        setJson("/json/Operation",operation);
        setJson("/json/Action","None");
        if(!StringUtil.isEmpty(currentContext)){
        	
        	setJson("/json/EdgemartContainer",currentContext);
        }
        if(!StringUtil.isEmpty(metadataJson)){
        	setJson("/json/MetadataJson",metadataJson);
        }
        JsonRecord[] resp =post(properties.get("baseurl")+UrlUtil.apiPath(properties)+"InsightsExternalData");
        jobId = resp[0].get("id");
        return jobId;
	}
	
	private void sendCsvParts() throws QueryException{
        buffer = new ByteArrayBuffer(1024 * 1024 * 9);
        StreamCompressor gz = new StreamCompressor(this);
        gz.setOption("WriteToProgressEvent=true");
        gz.setOption("CloseStreamAfterCompress=true");
        gz.setLevel(6);
        OutputStream os =new BufferedOutputStream(new ByteArrayOutputStream(),1);
        gz.setOutput(os);
        String csvString = properties.get("csvString");
        String charsetStr =properties.get("CSVFileCharset");
        
        // Sources are tried in order: csvString, CSVFileLocation, CSVContent, then the request
        // stream, and the first one present is used.
        if(!StringUtil.isEmpty(csvString)){
        	gz.compress(StringUtil.toInputStream(csvString));
        }
        else if(!StringUtil.isEmpty(csvFileLocation)){
        	// With CSVFileCharset set, the text is decoded in that charset and re-encoded as UTF-8
        	// before compression; otherwise the bytes pass through as they are.
        	if(!StringUtil.isEmpty(charsetStr)){
        		gz.compress(StringUtil.toStream(FileStore.openReader(this.output, csvFileLocation, 2, StringUtil.toCharset(charsetStr)),"UTF-8"));
        	
        	}else{
        	
        		gz.compress(FileStore.openStream(this.output, csvFileLocation, 2));
        	}
        }
        else if(!StringUtil.isEmpty(csvContent)){
        	gz.compress(StringUtil.contentToStream(csvContent));
        }
        else if(contentStream !=null){
        	if(!StringUtil.isEmpty(charsetStr)){
        		gz.compress(StringUtil.toStream(StringUtil.decode(StringUtil.readAll(contentStream), StringUtil.toCharset(charsetStr)),"UTF-8"));
        	
        	}else{
        	
        		gz.compress(contentStream);
        	}
        }else{
        	throw ErrorFactory.create(ErrorCategory.SQL, 0x60003,"Either CSVFileLocation, CSVContent or Content must be set.", new Object[] {});
        }

        // The bytes still held in buffer after finish go out as the final part.
        gz.finish();
        
        if (buffer.size() != 0) {
            uploadPart(++partCount, buffer.toByteArray());
        }
	}
	
	private void uploadPart(int partNumber, byte[] bytes) throws QueryException{
		requestBody.clear();
		// The part is sent base64-encoded inside JSON, together with the job id and an INT-typed
		// part number.
		setJson("/json/DataFile",StringUtil.toBase64(bytes));
		if(tempFilePath !=null){
			FileStore.write(output, bytes,tempFilePath, 2, true);
		}
		setJson("/json/InsightsExternalDataId",jobId);
		setJson("/json/PartNumber",partNumber+"", DataTypeFactory.create("INT",context));
		post(properties.get("baseurl")+UrlUtil.apiPath(properties)+"InsightsExternalDataPart");
	}
	@Override
	public void onData(byte[] data, String printable, long total, int count) {
		try {
			// Uploads the buffer before it would reach the limit: with 9,000,000 bytes held and a
			// 500,000-byte chunk, 9,500,000 ≥ 9,437,184, so the held bytes go out as a part and
			// the chunk starts the next one.
			if (buffer.size() + data.length >= 1024 * 1024 * 9) {
	            uploadPart(++partCount, buffer.toByteArray());
	            buffer.reset();
	        }
	        buffer.append(data);
		} catch (QueryException e) {
			// Failures are stored rather than thrown, and later chunks are still handled.
			this.failure = e;
		}
        
	}
	@Override
	public void onColumns(String[] column, boolean[] isNumeric) {}
	@Override
	public void onTable(String table, int action,int sort, String name, boolean[] isNumeric) {}
	@Override
	public void onRows(int count, boolean[] isNumeric) {}
	@Override
	public void onProgress(int progress) {}
}
