package VelroRia;

/**
 * A {@link JsonParser} for answers that may not be strict JSON; it reads leniently, as gson
 * does.
 */
public class JsonReader extends JsonParser {

    /**
     * The flag is passed on as the setting Lenient=true or Lenient=false.
     */
    public void setLenient(boolean lenient) {
        config("Lenient=" + lenient);
    }
}
