package Application.v2.ui.menu;

import Application.v2.State;

/**
 * Interfejs umożliwiający wysłanie powiadomienia do użytkownika oraz zmianę reprezentacji stanu programu okienkowego.
 */
public interface MessageListener {
    
    /**
     * Poziom informacyjny
     */
    public static final int INFO = 0;
    
    /**
     * Poziom ostrzegawczy - sytuacja nieprawidłowa, ale niekoniecznie krytyczna.
     */
    public static final int WARN = 1;
    
    /**
     * Poziom błędu - sytuacja krytyczna. Działanie aplikacji może być zagrożone lub wadliwie
     */
    public static final int ERROR = 2;
    
    /**
     * Wysyła powiadomienie
     * @param caption opisuje zdarzenie, o którym powiadamia ta metoda
     * @param message szczegółowe informacje o zdarzeniu, o którym powiadamia ta metoda
     * @param logLevel poziom powiadomienia zgodny ze stałymi: <i>INFO</i>, <i>WARN</i>, <i>ERROR</i>
     */
    public void sendMessage(String caption, String message, int logLevel);

    /**
     * Zmienia reprezentację stanu programu
     * @param state nowy stan systemu
     */
    public void changeState(State state);
}
