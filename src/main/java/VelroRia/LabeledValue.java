/*
 * Value passing both arguments to the base with a fixed third argument 0.
 */
package VelroRia;

public class LabeledValue extends ValueBase {

   public LabeledValue(Object file, Object auxProcessInfo) {
      super(file, auxProcessInfo, 0);
   }

}
