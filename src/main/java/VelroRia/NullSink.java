package VelroRia;

/**
 * A {@link RowSink} that ignores everything written to it and reports itself as disabled.
 */
public class NullSink implements RowSink {

  /**
   * This is a shared stateless instance. The private constructor keeps it the only one.
   */
  public static final NullSink INSTANCE = new NullSink();

  private NullSink() {}

  @Override
  public void write(Frame frame, byte[] data, Object segment, boolean[] nullMask) {
    // no-op
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
}
