package VelroRia;

import java.util.Vector;

/**
 * Matches tree nodes against a path. A path may be empty (matches any
 * node), an attribute name with a leading '@', a single node name, or a
 * sequence of node names separated by '/'.
 */
class PathMatcher {
  private PathTokens pathTokens = new PathTokens();
  private NodeMatcher matcher = new NodeMatcher();
  private Vector segments = new Vector();
  private Vector matchStates = new Vector();
  /**
   * 0 = attribute path, 1 = single node, 2 = node sequence, 3 = match anything.
   */
  private int state;

  public PathMatcher() {
    reset();
  }

  public void reset() {
    state = 0;
    pathTokens.clear();
    matcher.reset();
    segments.clear();
    matchStates.clear();
  }

  public String getPath() {
    return pathTokens.getValue();
  }

  /**
   * Interprets a path as a set of one or more nodes.
   *
   * @param path The path to be parsed.
   *
   * @return An error code, or <code>0</code> if the
   * path could be parsed.
   */
  public int parse(String path) {
    // The checks use a trimmed copy, but getPath returns the path as given.
    reset();

    PathTokens tmpTokens = new PathTokens();

    tmpTokens.setValue(path);
    tmpTokens.trim();
    pathTokens.setValue(path);

    int error = 0;

    if (tmpTokens.length() == 0 || tmpTokens.getValue().equals("/")) {
      // Match anything
      state = 3;

    } else if (tmpTokens.startsWithToken("@")) {
      // Attribute matching only
      error = matcher.parse(path);
      if (error == 0) {
        state = 0;
      }

    } else if (tmpTokens.startsWithToken("/")) {
      // Parse multiple tags
      PathTokens current = new PathTokens();
      Tokenizer tk = new Tokenizer();

      tk.start(path, "/");

      // Empty segments are skipped, so "//a" has the single segment "a".
      while (tk.hasMore()) {
        current.setValue(tk.next());
        current.trim();

        if (current.length() > 0) {
          NodeMatcher next = new NodeMatcher();

          error = next.parse(current.getValue());
          if (error != 0) {
            return error;
          }
          segments.add(next);
        }
      }

      if (error == 0) {
        state = 2;
      }

    } else {
      // Single node
      error = matcher.parse(path);

      // Wildcard and deep matchers are rejected for a single node; this returns error 1.
      if (matcher.isAny() || matcher.isDeep()) {
        error = 1;
      }

      if (error == 0) {
        state = 1;
      }
    }

    return error;
  }

  /**
   * Indicates if the node matches the path.
   *
   * @param n The node.
   *
   * @return <code>true</code> if there is a match, <code>false</code> otherwise.
   */
  public boolean matches(PathNode n) {
    // In state 2, this reads only the state update left on top of the stack.
    boolean result = false;

    if (state == 3) {
      return true;
    } else {
      if (state == 0) {
        return matcher.matches(n);
      } else if (state == 1) {
        return matcher.matchesDescendant(n);
      } else if (state == 2) {
        if (matchStates.size() == 0) {
          return false;
        } else {
          MatchState s = (MatchState)matchStates.lastElement();

          // A state without a target matches only once every segment has been consumed.
          if (s.getTarget() == null) {
            if (s.getIndex() >= segments.size()) {
              result = true;
            }
          } else {
            if (s.matches(n, (NodeMatcher)segments.get(s.getIndex()))) {
              // Matching the last segment completes the path; an earlier match pushes a state for
              // the next segment.
              if (s.getIndex() == segments.size() - 1) {
                result = true;
              } else {
                // Put a new state in the queue
                MatchState next = new MatchState();

                next.setNode(n);
                next.setIndex(s.getIndex() + 1);

                if (segments.size() > s.getIndex() + 1) {
                  next.setTarget(((NodeMatcher)segments.get(s.getIndex() + 1)).getTarget());
                }

                matchStates.add(next);
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Updates the internal stack with the current node.
   *
   * @param parent The parent node.
   * @param n The current node reference.
   */
  public void update(PathNode parent, PathNode n) {
    // Only node sequences track ancestry; the other states ignore this call.
    if (state == 2) {
      // A null parent starts a new tree and drops every earlier state.
      if (parent == null) {
        // Clear the queue and add a new state at the first level
        matchStates.clear();

        // Place the current node in the stack
        MatchState s = new MatchState();

        s.setNode(n);

        NodeMatcher matcher = (NodeMatcher)segments.get(0);
        boolean valid = false;

        // A wildcard or deep first segment keeps index 0, so it can match at any depth. Otherwise
        // the root must match to advance to segment 1, or no state is pushed.
        if (matcher.isAny() || matcher.isDeep()) {
          s.setIndex(0);
          valid = true;
        } else {
          // Index to the next matching segment
          if (matcher.matchesDescendant(n)) {
            s.setIndex(1);
            valid = true;
          }
        }

        if (segments.size() > 1) {
          s.setTarget(((NodeMatcher)segments.get(1)).getTarget());
        }

        if (valid) {
          matchStates.add(s);
        }
      } else {
        // Update the state of the parent node and drop all states after it
        MatchState s;

        for (int i = 0; i < matchStates.size(); i++) {
          s = (MatchState)matchStates.get(i);

          // States pushed after the parent's state belong to a branch that has ended, so they are
          // removed.
          if (s.getNode() == parent) {
            s.updateNode(n);

            // Remove any remaining blocks
            for (int j = matchStates.size() - 1; j > i; j--) {
              matchStates.removeElementAt(j);
            }
          }
        }
      }
    }
  }
}
