package VelroRia;

/**
 * A parameter of a header: its name, its value and how the value is written (1 as JSON, 2 as a string).
 */
public class HeaderEntry {

    private String name;
    private String value;
    /**
     * Stays 0 until set, which is neither JSON (1) nor string (2).
     */
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
