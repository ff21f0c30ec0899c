package GUIbeans;

/**
 * Called by RunningLogDialog for each message it catches.
 */
public interface TextCatchAction {

    void process(String message);
}
