package VelroRia;

// The README example: starts the Analytics REST API stand-in (stubs/AnalyticsStandIn) and runs a
// SQL SELECT against its Sales dataset through the driver's query command.

public class Example {

    public static void main(String[] args) throws Exception {
        try (AnalyticsStandIn api = new AnalyticsStandIn("stubs/analytics-data.json")) {
            Connection2 connection = new Connection2();
            connection.set("InstanceUrl", api.getUrl());
            connection.set("OAuthAccessToken", api.getToken());
            // The first command-line argument, when given, replaces SAQL as the connection's
            // QueryLanguage.
            connection.set("QueryLanguage", args.length > 0 ? args[0] : "SAQL");

            RequestContext context = new RequestContext(connection);
            context.setProperty("query", Query.parse("SELECT Region, SUM(Amount) AS Total FROM [Dataset_Sales] "
                    + "WHERE Amount > 20 GROUP BY Region ORDER BY Region DESC"));
            new SaqlQueryBuilder2().execute(context);

            System.out.println("Sent: " + api.getLastQuery());
            System.out.println("Columns of Dataset_Sales:");
            for (ColumnInfo column : connection.getColumns(null, null, "Dataset_Sales")) {
                System.out.println("  " + column.getColumnName() + " (" + column.getAttribute("other:OLAPType") + ")");
            }
            System.out.println("Rows the stand-in answered:");
            for (Row row : context.getRows()) {
                StringBuilder line = new StringBuilder(" ");
                for (String name : row.getNames()) {
                    if (!name.startsWith("json:")) {
                        line.append(' ').append(name).append('=').append(row.get(name));
                    }
                }
                System.out.println(line);
            }
        }
    }
}
