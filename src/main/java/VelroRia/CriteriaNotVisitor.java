/*
 * Visitor of kind CriteriaWithNot that wraps each query object in a Query and runs a QueryChecker
 * on it, collecting any thrown exception into the shared exceptions list instead of propagating
 * it.
 */
package VelroRia;

import java.util.List;

final class CriteriaNotVisitor extends CriteriaVisitorBase
{
   public CriteriaNotVisitor(RuleContext context, List<Exception> exceptions) {
      super(VisitorKind.CriteriaWithNot, context, exceptions);
   }

   @Override
   public void visit(QueryObject qo, VisitorState state) {
      Query q = new Query(qo);

      try {
         QueryChecker checker = new QueryChecker();
         checker.check(q);
      } catch (Exception e) {
         this.exceptions.add(e);
      }

   }

   @Override
   protected boolean accepts(QueryObject qo) {
      return this.matches(qo);
   }
}
