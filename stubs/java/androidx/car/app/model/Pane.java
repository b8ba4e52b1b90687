package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.car.app.model.Pane (the Car App library is not served here): the rows and actions of a {@link PaneTemplate}. */
public final class Pane {
    private final List<Row> rows;
    private final List<Action> actions;

    private Pane(List<Row> rows, List<Action> actions) {
        this.rows = rows;
        this.actions = actions;
    }

    public List<Row> getRows() {
        return rows;
    }

    public List<Action> getActions() {
        return actions;
    }

    public static final class Builder {
        private final List<Row> rows = new ArrayList<>();
        private final List<Action> actions = new ArrayList<>();

        public Builder addRow(Row row) {
            rows.add(row);
            return this;
        }

        public Builder addAction(Action action) {
            actions.add(action);
            return this;
        }

        /**
         * This stub builds a Pane with no rows, while the library throws IllegalStateException
         * unless the pane is either loading or has rows.
         */
        public Pane build() {
            return new Pane(new ArrayList<>(rows), new ArrayList<>(actions));
        }
    }
}
