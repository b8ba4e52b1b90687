package androidx.car.app;

import androidx.car.app.model.Template;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for androidx.car.app.ScreenManager (the Car App library is not served here). The
 * session's stack of screens. As in the library, the root screen is never popped, and the screen
 * that a pop brings back to the top draws itself afresh.
 */
public class ScreenManager {
    private final Deque<Screen> stack = new ArrayDeque<>();

    ScreenManager() {
    }

    public void push(Screen screen) {
        stack.push(screen);
    }

    public void pop() {
        if (stack.size() > 1) {
            stack.pop();
            stack.peek().invalidate();
        }
    }

    public void popToRoot() {
        while (stack.size() > 1) stack.pop();
        stack.peek().invalidate();
    }

    public Screen getTop() {
        return stack.peek();
    }

    public int getStackSize() {
        return stack.size();
    }

    /** What the host shows: the top screen's template. */
    public Template getTopTemplate() {
        return getTop().getTemplate();
    }
}
