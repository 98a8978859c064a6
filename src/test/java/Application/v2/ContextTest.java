/*
 * Checks that a listener registered on a Context receives the state passed to setCurrentState, and
 * hears it exactly once.
 */
package Application.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContextTest {

    @Test
    void listenersHearEachStateChange() {
        Context context = new Context();
        List<State> heard = new ArrayList<>();
        context.addListener(heard::add);
        context.setCurrentState(State.StandingBy);
        assertEquals(List.of(State.StandingBy), heard);
    }
}
