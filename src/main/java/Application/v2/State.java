/*
 * Lifecycle states that changeState reports by their enum names.
 */
package Application.v2;

public enum State {
    Initialization,
    NotConnected,
    MissingTerminal,
    MissingCard,
    StandingBy,
    Authenticating,
    Sleeping;
}
