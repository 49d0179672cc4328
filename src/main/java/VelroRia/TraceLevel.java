/*
 * Five trace levels; ordinal() follows declaration order, with INFO at 0.
 */
package VelroRia;

public enum TraceLevel
{
  INFO, 
  ACTION, 
  WARNING, 
  SLICE, 
  COMMENTS;
}
