/*
 * Holds shared runtime state: the configuration manager, debug and output flags, card and launch
 * values, and the current State. Registered listeners are notified on each state change.
 * DebugUtils reads the debug flag from here on every log call, so changing it takes effect at
 * once.
 */
package Application.v2;

import java.util.LinkedList;
import java.util.List;

public class Context {

    private ConfigurationFileManager configurationFileManager = null;

    private boolean debugVersion;
    private boolean debugWithCardId;

    private String expectedCardNumber;
    /**
     * Starts in Initialization without notifying anyone, since no listener can be registered
     * before the field initializer runs.
     */
    private State currentState = State.Initialization;

    private String launchCard = "";
    private String launchTerm = "";

    private List<StateChangeListener> listeners = new LinkedList<>();
    private boolean stdoutCommunication;

    public boolean isDebugVersion() {
        return debugVersion;
    }
    public void setDebugVersion(boolean debugVersionToRun) {
        this.debugVersion = debugVersionToRun;
    }
    public boolean isDebugWithCardId() {
        return debugWithCardId;
    }
    public void setDebugWithCardId(boolean debugWithCardId) {
        this.debugWithCardId = debugWithCardId;
    }
    public ConfigurationFileManager getConfigurationFileManager() {
        return configurationFileManager;
    }
    public void setConfigurationFileManager(ConfigurationFileManager configurationFileManager) {
        this.configurationFileManager = configurationFileManager;
    }
    public String getExpectedCardNumber() {
        return expectedCardNumber;
    }

    public void setExpectedCardNumber(String expectedCardNumber) {
        this.expectedCardNumber = expectedCardNumber;
    }

    public String getLaunchCard() {
        return launchCard;
    }

    public void setLaunchCard(String launchCard) {
        this.launchCard = launchCard;
    }

    public String getLaunchTerm() {
        return launchTerm;
    }

    public void setLaunchTerm(String launchTerm) {
        this.launchTerm = launchTerm;
    }

    /**
     * Notifies listeners synchronously on the caller's thread, in the order they were added, on
     * every call even when the state is unchanged. A listener that adds or removes listeners from
     * stateChanged makes the iteration throw ConcurrentModificationException.
     */
    public void setCurrentState(State state) {
        this.currentState = state;
        for (StateChangeListener listener : listeners) {
            listener.stateChanged(state);
        }
    }

    public State getCurrentState() {
        return currentState;
    }

    public void addListener(StateChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first entry equal to the listener, so a listener added twice stays
     * registered once.
     */
    public void removeListener(StateChangeListener listener) {
        listeners.remove(listener);
    }

    public boolean isStdoutCommunication() {
        return stdoutCommunication;
    }

    public void setStdoutCommunication(boolean stdoutCommunication) {
        this.stdoutCommunication = stdoutCommunication;
    }

    public Context() {
        stdoutCommunication = false;
    }

    public interface StateChangeListener {
        void stateChanged(State state);
    }
}
