/*
 * Chains XML processors in list order. Input goes to the first processor, each processor passes
 * its output to the next through feedNext and processFrom, and the last one's output builds up in
 * the buffer that getOutput returns. Each processor is told the pipe and its list position when
 * added, and reset empties both the list and the output. With a logger set, a finished run logs
 * every processor's input log and then clears it.
 */
package VelroRia;

import java.io.InputStream;
import java.util.Vector;

class XmlTransformPipe extends PipeComponent implements PipeListener {
  protected Vector processors = new Vector();
  protected TextBuffer output = new TextBuffer();

  XmlTransformPipe() {
    initialize();
  }

  public int getProcessorCount() {
    return this.processors.size();
  }

  public void addXmlProcessor(String inputEncoding, int bodyLength) {
    XmlProcessor processor = new XmlProcessor(null, new Object());
    this.processors.add(processor);
    processor =
        (XmlProcessor)
            this.processors.get(this.processors.size() - 1);
    processor.setPipe(this);
    processor.setLogger(getLogger());
    // The index equals the list position, which feedNext and processFrom use to find the next
    // stage.
    processor.setIndex(this.processors.size() - 1);
    processor.setFinal(false);
    processor.setBodyLength(bodyLength);
    processor
        .setInputEncoding(inputEncoding);
    if (processor.getLogger() != null) processor.setLoggingEnabled(true);
  }

  public void addTransformProcessor(
      String algorithm, String index, boolean inclusive, boolean expectedEncoding,
      String includePrefix) {
    // The five-argument form passes false for reading files.
    addTransformProcessor(
        algorithm, index, inclusive, expectedEncoding,
        includePrefix, false);
  }

  /**
   * The algorithm name is mapped to a code; an unknown name throws after the processor has already
   * been added to the list.
   */
  public void addTransformProcessor(
      String algorithm, String cacheProp, boolean windowSize, boolean inputEncoding,
      String maxHeaderPercent, boolean readingXMLFiles) {
    TransformProcessor processor = new TransformProcessor(this, new Object());
    this.processors.add(processor);
    processor =
        (TransformProcessor)
            this.processors.get(this.processors.size() - 1);
    processor.setPipe(this);
    processor.setLogger(getLogger());
    processor.setIndex(this.processors.size() - 1);
    processor.setFinal(false);
    processor.setReference(cacheProp);
    processor.setAlgorithm(
        parseAlgorithmCode(algorithm));
    processor.setInclusive(windowSize);
    processor.setEncodingExpected(inputEncoding);
    processor
        .setIncludePrefix(maxHeaderPercent);
    processor.setReadingFiles(readingXMLFiles);
    if (processor.getLogger() != null) processor.setLoggingEnabled(true);
  }

  @Override
  public void reset() {
    this.processors.clear();
    this.output.clear();
  }

  /**
   * Streaming input: each chunk goes to the first stage, and logging happens only on the final
   * chunk.
   */
  public void setInput(String text, boolean eof) {
    if (this.processors.size() > 0)
      ((XmlProcessor) this.processors.get(0))
          .write(text, eof);
    if (!eof) return;
    logPipeline();
  }

  /**
   * Output is cleared before the whole string is loaded and processed; with no processors it stays
   * empty.
   */
  public void setInputString(String xml) {
    this.output.clear();

    if (this.processors.size() > 0) {
      XmlProcessor proc = (XmlProcessor) this.processors.get(0);
      proc.loadString(xml);
      proc.process();
    }
    logPipeline();
  }

  public void setInputStream(InputStream is) {
    this.output.clear();

    if (this.processors.size() > 0) {
      XmlProcessor proc = (XmlProcessor) this.processors.get(0);
      proc.loadStream(is);
      proc.process();
    }
    logPipeline();
  }

  public String getOutput() {
    return this.output.getText();
  }

  @Override
  public void feedNext(int n, String content) {
    // With 3 processors, stages 0 and 1 write to the next stage, and stage 2 appends to the output
    // buffer.
    if (n < getProcessorCount() - 1)
      ((XmlProcessor)
              this.processors.get(n + 1))
          .write(content, false);
    else this.output.append(content);
  }

  @Override
  public void processFrom(int n) {
    // Passes end of input on as empty text with eof set; the last stage has no successor, so
    // nothing happens.
    if (n < getProcessorCount() - 1)
      ((XmlProcessor)
              this.processors.get(n + 1))
          .write(
              "", true);
  }

  /**
   * Maps the six supported names to codes 0 to 5; any other name throws XmlException 602 with the
   * name in its message.
   */
  private int parseAlgorithmCode(String algName) {
    int code = -1;
    TextBuffer algorithmName = new TextBuffer();
    algorithmName.setText(algName);

    if (algorithmName.matches("EXC_C14N")) code = 2;
    else if (algorithmName.matches("EXC_C14N_COMMENTS")) code = 3;
    else if (algorithmName.matches("C14N")) code = 0;
    else if (algorithmName.matches("C14N_COMMENTS")) code = 1;
    else if (algorithmName.matches("C14N11")) code = 4;
    else if (algorithmName.matches("C14N11_COMMENTS")) code = 5;
    else {
      TextBuffer sMessage = new TextBuffer();
      sMessage.setText("The transform method '{0}' is not supported.");
      sMessage.replace("{0}", algName);
      throw new XmlException(602, sMessage.getText());
    }
    return code;
  }

  protected void logPipeline() {
    if (getLogger() == null) return;

    String strMessage = formatMessage("The pipe contains {0} XML processors.", this.processors.size());
    log(strMessage);

    for (int i = 0; i < this.processors.size(); i++) {
      XmlProcessor processor = (XmlProcessor) this.processors.get(i);
      strMessage = formatMessage("Input for processor {0}:", i);
      log(strMessage);
      log(processor.getInputLog());
      // Cleared so the next run's log holds only that run's input.
      processor.setInputLog("");
    }
    log("Output for the last processor:");
    log(this.output.getText());
  }
}
