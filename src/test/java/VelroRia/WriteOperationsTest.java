package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteOperationsTest {

    /**
     * Metadata template: the single %s is the Id field's isUniqueId value, filled with "true" for
     * the normal setup or "false" to test refusal.
     */
    static final String METADATA = "{\"fileFormat\":{\"charsetName\":\"UTF-8\",\"fieldsDelimitedBy\":\",\",\"linesTerminatedBy\":\"\\r\\n\"},"
            + "\"objects\":[{\"connector\":\"AccountsCsv\",\"fullyQualifiedName\":\"Accounts\",\"label\":\"Accounts\",\"name\":\"Accounts\","
            + "\"fields\":[{\"fullyQualifiedName\":\"Accounts.Id\",\"name\":\"Id\",\"label\":\"Id\",\"type\":\"Text\",\"isUniqueId\":%s},"
            + "{\"fullyQualifiedName\":\"Accounts.Name\",\"name\":\"Name\",\"label\":\"Name\",\"type\":\"Text\"},"
            + "{\"fullyQualifiedName\":\"Accounts.Amount\",\"name\":\"Amount\",\"label\":\"Amount\",\"type\":\"Numeric\",\"precision\":18,\"scale\":2}]}]}";

    @TempDir
    Path dir;
    AnalyticsStandIn api;
    Connection2 connection;

    @BeforeEach
    void start() throws Exception {
        api = new AnalyticsStandIn("stubs/analytics-data.json");
        connection = new Connection2();
        connection.set("InstanceUrl", api.getUrl());
        connection.set("OAuthAccessToken", api.getToken());
        // Points the connection at the folder, so the operations look for Accounts.json there.
        connection.set("MetadataFilesLocation", dir.toString());
        Files.writeString(dir.resolve("Accounts.json"), String.format(METADATA, "true"));
    }

    @AfterEach
    void stop() {
        api.close();
    }

    /**
     * Only attaches a parsed query when SQL is given; upload and export requests carry their
     * inputs as parameters instead.
     */
    Request request(String sql) throws Exception {
        Request request = new Request(connection);
        if (sql != null) {
            request.setProperty("query", Query.parse(sql));
        }
        return request;
    }

    Request upload(String operation, Path csv) throws Exception {
        Request upload = request(null);
        upload.getParams().set("DataSetName", "Accounts");
        upload.getParams().set("Operation", operation);
        upload.getParams().set("CSVFileLocation", csv.toString());
        return upload;
    }

    /**
     * Reads the dataset back through a normal SELECT, so each check sees what a later query would
     * return.
     */
    List<String> accounts() throws Exception {
        List<String> rows = new ArrayList<>();
        for (Row row : QueryDatasetTest.run(connection, "SELECT Id, Name, Amount FROM [Dataset_Accounts]")) {
            rows.add(row.get("Id") + ":" + row.get("Name") + ":" + row.get("Amount"));
        }
        return rows;
    }

    @Test
    void uploadAppendsTheCsvRows() throws Exception {
        Path csv = dir.resolve("new.csv");
        // The quoted Name contains a comma and must stay a single field ("Hooli, Inc.").
        Files.writeString(csv, "Id,Name,Amount\r\nA4,\"Hooli, Inc.\",12.5\r\n");
        Request request = upload("Append", csv);
        // Here the metadata location names the file itself, not the folder set on the connection.
        request.getParams().set("MetadataFilesLocation", dir.resolve("Accounts.json").toString());
        new DatasetUploadOperation().execute(request);
        assertEquals(List.of("A1:Acme:100", "A2:Globex:250", "A3:Initech:75", "A4:Hooli, Inc.:12.5"), accounts());
        assertEquals("06V000000000001", request.getRows().get(0).get("Id"));
        assertEquals("true", request.getRows().get(0).get("Success"));

        Files.writeString(csv, "Id,Name,Amount\r\nA2,Globex,300\r\n");
        // Upserting by Id replaces A2's Amount (250 to 300) without adding a row.
        new DatasetUploadOperation().execute(upload("Upsert", csv));
        assertEquals(List.of("A1:Acme:100", "A2:Globex:300", "A3:Initech:75", "A4:Hooli, Inc.:12.5"), accounts());
    }

    @Test
    void upsertChangesAnExistingRow() throws Exception {
        new BulkUpsertOperation().execute(request("UPSERT INTO [Dataset_Accounts] (Id, Amount) VALUES ('A2', 300)"));
        // Only Id and Amount are given, so A2 keeps its Name, Globex.
        assertEquals(List.of("A1:Acme:100", "A2:Globex:300", "A3:Initech:75"), accounts());
        ParameterList parameters = new ParameterList();
        parameters.add(new QueryParameter("1", "Globex"));
        // The parameter named "1" fills the single ? placeholder.
        ResultSetHandle keys = new QueryRunner().prepare(connection, 1, "SELECT Id FROM [Dataset_Accounts] WHERE Name = ?").execute(parameters);
        assertTrue(keys.next());
        // Columns are read by zero-based index here.
        assertEquals("A2", keys.getObject(0));
        assertFalse(keys.next());
    }

    @Test
    void upsertsFindQuotedAndRepeatedKeys() throws Exception {
        Path csv = dir.resolve("keys.csv");
        // The key A'4 holds a raw quote in the CSV; the UPSERT below has to write it as 'A''4' in
        // SQL.
        Files.writeString(csv, "Id,Name,Amount\r\nA'4,Hooli,12.5\r\nWidget,W,1\r\n");
        new DatasetUploadOperation().execute(upload("Append", csv));
        // the row of a quoted key is looked up for the values the UPSERT leaves out
        new BulkUpsertOperation().execute(request("UPSERT INTO [Dataset_Accounts] (Id, Amount) VALUES ('A''4', 13)"));
        // two source rows with the same existing key; a select of no rows writes nothing
        new BulkUpsertOperation().execute(request("INSERT INTO [Dataset_Accounts] (Id, Name) SELECT Product, Region FROM [Dataset_Sales]"));
        new BulkUpsertOperation().execute(request("INSERT INTO [Dataset_Accounts] (Id, Name) SELECT Id, Name FROM [Dataset_Accounts] WHERE Id = 'none'"));
        // A'4 keeps Name Hooli from its row and takes the new Amount 13. Widget keeps its Amount 1
        // but its Name becomes North, taken from the Sales source. The empty insert leaves the
        // dataset unchanged.
        assertEquals(List.of("A1:Acme:100", "A2:Globex:250", "A3:Initech:75", "A'4:Hooli:13", "Widget:North:1"), accounts());
    }

    @Test
    void deleteByIdAndBySubSelect() throws Exception {
        new CsvDeleteOperation().execute(request("DELETE FROM [Dataset_Accounts] WHERE Id = 'A1'"));
        assertEquals(List.of("A2:Globex:250", "A3:Initech:75"), accounts());
        // The subquery's Id list decides which rows are deleted, here only A3.
        new CsvDeleteOperation().execute(request("DELETE FROM [Dataset_Accounts] WHERE Id IN (SELECT Id FROM [Dataset_Accounts] WHERE Name = 'Initech')"));
        assertEquals(List.of("A2:Globex:250"), accounts());
    }

    @Test
    void insertFromASelectWritesTheMappedColumnsAndKeepsTheJob() throws Exception {
        // Columns are mapped by position, so Amount (75) lands in Name, and Amount itself is left
        // as it was.
        new BulkUpsertOperation().execute(request("INSERT INTO [Dataset_Accounts] (Id, Name) SELECT Id, Amount FROM [Dataset_Accounts] WHERE Id = 'A3'"));
        assertEquals(List.of("A1:Acme:100", "A2:Globex:250", "A3:75:75"), accounts());
        // The job id is kept in the session's LastResultInfo after the insert.
        assertEquals("06V000000000001", connection.getSession().getValues("LastResultInfo")[0].get("JobId"));
    }

    @Test
    void metadataExportWritesTheDatasetFields() throws Exception {
        Request request = request(null);
        request.getParams().set("tablename", "Dataset_Accounts");
        request.getParams().set("filename", dir.resolve("out.json").toString());
        request.getParams().set("PrimaryKeyIdentifier", "Id");
        // PrimaryKeyIdentifier Id is what marks the Id field as the unique one in the export.
        new JsonMetadataExporter().export(request);
        com.google.gson.JsonObject object = com.google.gson.JsonParser.parseString(Files.readString(dir.resolve("out.json")))
                .getAsJsonObject().getAsJsonArray("objects").get(0).getAsJsonObject();
        // Compared as a JSON string, so both the field order and the isMultiValue false entry must
        // match exactly.
        assertEquals("{\"isUniqueId\":true,\"fullyQualifiedName\":\"Accounts.Id\",\"label\":\"Id\",\"type\":\"Text\",\"name\":\"Id\","
                + "\"isMultiValue\":false}", object.getAsJsonArray("fields").get(0).toString());
        assertEquals("Numeric", object.getAsJsonArray("fields").get(2).getAsJsonObject().get("type").getAsString());
        assertEquals("AccountsCsv", object.get("connector").getAsString());
        assertEquals("Success", request.getRows().get(0).get("Result"));
        List<Response> answered = new ArrayList<>();
        // The same parameters go through submit: the Listener runs the export and the Visitor
        // collects each response row.
        request(null).submit(new Listener() {
            public void execute(Request submitted) {
                new JsonMetadataExporter().export(submitted);
            }
        }, request.getParams(), new Visitor() {
            public void addResult(Response row) {
                answered.add(row);
            }
        });
        assertEquals("Success", answered.get(0).get("Result"));
    }

    @Test
    void writesRefuseBadMetadataAndMissingSources() throws Exception {
        // With isUniqueId false no field is unique, and upserts are refused with the
        // one-unique-field message.
        Files.writeString(dir.resolve("Accounts.json"), String.format(METADATA, "false"));
        Exception e = assertThrows(QueryException.class, () -> new BulkUpsertOperation().execute(request("UPSERT INTO [Dataset_Accounts] (Id) VALUES ('A1')")));
        assertTrue(e.getMessage().contains("one (and only one) field with a unique identifier"), e.getMessage());
        // a unique field the dataset lacks: its key lookup fails
        Files.writeString(dir.resolve("Accounts.json"), String.format(METADATA, "true").replace("\"label\":\"Id\"", "\"label\":\"Key\""));
        assertThrows(QueryException.class, () -> new BulkUpsertOperation().execute(request("UPSERT INTO [Dataset_Accounts] (Key) VALUES ('A1')")));

        // A metadata path that doesn't exist makes deletes fail before anything is written.
        connection.set("MetadataFilesLocation", dir.resolve("none.json").toString());
        e = assertThrows(QueryException.class, () -> new CsvDeleteOperation().execute(request("DELETE FROM [Dataset_Accounts] WHERE Id = 'A1'")));
        assertTrue(e.getMessage().contains("The metadata file does not exist"), e.getMessage());

        // An upload with neither CSVFileLocation, CSVContent nor Content set is refused.
        Request upload = request(null);
        upload.getParams().set("DataSetName", "Accounts");
        upload.getParams().set("Operation", "Append");
        e = assertThrows(QueryException.class, () -> new DatasetUploadOperation().execute(upload));
        assertTrue(e.getMessage().contains("Either CSVFileLocation, CSVContent or Content must be set."), e.getMessage());

        // The same upload request is then rejected with the read-only message for Append.
        connection.set("ReadOnly", "true");
        e = assertThrows(QueryException.class, () -> new DatasetUploadOperation().execute(upload));
        assertTrue(e.getMessage().contains("Append is not allowed"), e.getMessage());
        // None of the refused writes changed the three starting rows.
        assertEquals(List.of("A1:Acme:100", "A2:Globex:250", "A3:Initech:75"), accounts());
    }
}
