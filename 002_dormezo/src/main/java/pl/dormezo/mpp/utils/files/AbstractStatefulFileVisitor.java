package pl.dormezo.mpp.utils.files;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for file visitor which delegates the processing control to
 * the chain of the {@link FolderState}s objects associated with visited directories and traversed subtree.
 *
 */
@SuppressWarnings({"RedundantThrows", "WeakerAccess", "unused"})
public abstract class AbstractStatefulFileVisitor
    implements FileVisitor<Path> {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  private Deque<FolderState> folderStates = new ArrayDeque<>();

  /**
   * Constructor
   *
   * @param startingFolderState must not be null
   */
  protected AbstractStatefulFileVisitor(@NotNull FolderState startingFolderState) {
    // Sentinel at the bottom of the stack. It answers the walk root with startingFolderState
    // whatever the root is called, and postVisitDirectory of the root pops only the state above
    // it. The sentinel therefore stays, and a later walk with the same visitor starts from the
    // same state.
    FolderState beforeWalkState = new BasicFolderState();
    beforeWalkState.setStateChangeFunction(dir -> startingFolderState);
    folderStates.push(beforeWalkState);
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
    // The top of the stack is the state of the enclosing directory. The state of the new directory
    // is derived from it.
    FolderState parentState = peekCurrentState(dir);
    FolderState state = parentState.getNextState(dir);
    // No transition matched, so the subtree is skipped and nothing is pushed.
    if (state == null) {
      onUnknownSubFolderState(dir, parentState);
      return FileVisitResult.SKIP_SUBTREE;
    } else {
      FileVisitResult result = state.preVisit(dir);
      // Push only when the directory will be entered. After SKIP_SUBTREE or SKIP_SIBLINGS the
      // walker does not call postVisitDirectory, so a state pushed here would never be popped.
      if (result != FileVisitResult.SKIP_SUBTREE &&
          result != FileVisitResult.SKIP_SIBLINGS) {
        folderStates.push(state);
      }
      return result;
    }
  }

  /**
   * Called when next state for the nested directory is unknown
   *
   * @param dir         must not be null
   * @param parentState must not be null
   */
  protected abstract void onUnknownSubFolderState(Path dir, FolderState parentState);

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      throws IOException {
    // A file is handled by the state of the directory that contains it.
    FolderState folderState = peekCurrentState(file);
    return folderState.visitFile(file);
  }

  @Override
  public final FileVisitResult visitFileFailed(Path file, IOException exc)
      throws IOException {
    return onVisitFileFailure(file, exc);
  }

  /**
   * Called by {@link #visitFileFailed(Path, IOException)}
   *
   * @param file must not be null
   * @param exc  may be null
   */
  protected abstract FileVisitResult onVisitFileFailure(Path file, IOException exc)
      throws IOException;

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc)
      throws IOException {
    // Pop even when exc is set so pops stay paired with pushes. On failure the state's own
    // postVisit is not called.
    FolderState state = popCurrentState(dir);
    if (exc == null) {
      return state.postVisit(dir);
    } else {
      return onVisitDirectoryFailure(dir, exc);
    }
  }

  /**
   * Called by {@link #postVisitDirectory(Path, IOException)}
   *
   * @param dir must not be null
   * @param exc must not be null
   */
  protected abstract FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc)
      throws IOException;

  private FolderState peekCurrentState(Path path) {
    verifyCurrentStateExists(path);
    return folderStates.peek();
  }

  private FolderState popCurrentState(Path path) {
    verifyCurrentStateExists(path);
    return folderStates.pop();
  }

  private void verifyCurrentStateExists(Path path) {
    // An empty stack means more pops than pushes, or a walk without the sentinel.
    if (folderStates.isEmpty()) {
      log.error("Current folder state is not available when visiting path '{}'", path);
      throw new IllegalStateException("Current folder state is not available");
    }
  }

  private static class BasicFolderState extends FolderState {
    @Override
    protected FileVisitResult preVisit(Path path) {
      return FileVisitResult.CONTINUE;
    }

    @Override
    protected FileVisitResult postVisit(Path path) {
      return FileVisitResult.CONTINUE;
    }

    @Override
    protected FileVisitResult visitFile(Path path) {
      return FileVisitResult.CONTINUE;
    }
  }
}
