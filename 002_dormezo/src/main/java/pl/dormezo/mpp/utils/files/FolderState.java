package pl.dormezo.mpp.utils.files;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.automata.AbstractAutomataState;
import pl.dormezo.mpp.snapshot.PathUtils;

/**
 * Base class for states of directory traversal state machine.
 * Implement concrete class for each possible state of the directory traversal.
 * If the particular state can be identified by a name of a directory containing objects in this state
 * create a name matcher {@link Function} using {@link #createAccept1NameMapper(String, FolderState)} or
 * {@link #createAccept2NamesMapper(String, FolderState, String, FolderState)}.
 * In visitor's component which is responsible for the traversal perform state transitions
 * {@link #setStateChangeFunction(Function)}.
 *
 */
public abstract class FolderState
    extends AbstractAutomataState<Path, FolderState> {

  private static final Logger LOG = LoggerFactory.getLogger(FolderState.class);

  /**
   * Called when directory in this state was encountered prior to visiting files contained within
   * this directory or any of its subfolders
   *
   * @param directory must not be null
   */
  protected abstract FileVisitResult preVisit(Path directory);


  /**
   * Called when directory in this state and all its subfolders and contained files were visited.
   *
   * @param path must not be null
   */
  protected abstract FileVisitResult postVisit(Path path) throws IOException;

  /**
   * Called when a file encountered in the directory in this state
   *
   * @param path must not be null
   */
  protected abstract FileVisitResult visitFile(Path path) throws IOException;

  /**
   * Creates state change-logic for a state which can be distinguished by the name
   *
   * @param dirName   must not be null
   * @param nextState must not be null
   */
  public static Function<Path, FolderState> createAccept1NameMapper(String dirName, FolderState nextState) {
    // Only the last path element is compared, by exact equals. A non-matching name yields null,
    // which the visitor treats as an unknown subfolder and skips.
    return path -> {
      String name = getLastElementOrNull(path);
      if (Objects.equals(name, dirName)) {
        return nextState;
      }
      return null;
    };
  }

  /**
   * Creates state change-logic for a state which can be distinguished by one of the two names
   *
   * @param dirName1   must not be null
   * @param nextState1 must not be null
   * @param dirName2   must not be null
   * @param nextState2 must not be null
   */
  public static Function<Path, FolderState> createAccept2NamesMapper(String dirName1,
                                                                     FolderState nextState1,
                                                                     String dirName2,
                                                                     FolderState nextState2) {
    // dirName1 is tested first, so if both names are equal, nextState1 always wins.
    return path -> {
      String name = getLastElementOrNull(path);
      if (Objects.equals(name, dirName1)) {
        return nextState1;
      }
      if (Objects.equals(name, dirName2)) {
        return nextState2;
      }
      return null;
    };
  }

  /**
   * A name that cannot be read becomes null. Null never equals a non-null dirName, so such a
   * directory gets no next state and its subtree is skipped.
   */
  private static String getLastElementOrNull(Path path) {
    try {
      return PathUtils.getLastElement(path);
    } catch (IllegalArgumentException e) {
      // unfortunately, we really cannot do anything more with it (e.g. examine the name)..
      LOG.warn("Encountered Zip directory with inaccessible name. Possible cause: directory name is not UTF-8 encoded. Skipping directory. See stack trace:", e);
      return null;
    }
  }
}
