package VelroRia;

/**
 * Makes new names for the tables and variables a rewrite adds: prefix0, prefix1...
 */
public class VariableGenerator {

    private int counter;

    public String next(String prefix) {
        // One counter serves every prefix: next("t") then next("v") gives t0, v1.
        return prefix + counter++;
    }
}
