package VelroRia;

/**
 * Provides a query's data, under its connection's settings.
 */
public class DataProvider {

    /**
     * The settings are fixed at construction; every query served here reads the same settings.
     */
    private final ConnectionSettings settings;

    public DataProvider(ConnectionSettings settings) {
        this.settings = settings;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }
}
