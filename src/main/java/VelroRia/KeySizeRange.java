package VelroRia;

/**
 * The sizes in bits a cipher takes: from min to max in steps of step (0: min alone).
 */
public class KeySizeRange {

    private final int min;
    private final int max;
    private final int step;

    public KeySizeRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public boolean contains(int bits) {
        // With min 128, max 256 and step 64, the range takes 128, 192 and 256. A step of 0 takes
        // min alone, even when max is larger.
        return bits >= min && bits <= max && (step == 0 ? bits == min : (bits - min) % step == 0);
    }
}
