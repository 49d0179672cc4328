package VelroRia;

/**
 * A {@link VisitResult} under the name the result kinds extend.
 */
class ResultBase extends VisitResult {

    ResultBase() {
        // Every result kind starts with null given to VisitResult.
        super(null);
    }
}
