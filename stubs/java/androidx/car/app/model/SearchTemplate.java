package androidx.car.app.model;

/**
 * Stand-in for androidx.car.app.model.SearchTemplate (the Car App library is not served here): a text box with a hint. The host reports
 * each edit and the Enter key to the {@link SearchCallback}.
 */
public final class SearchTemplate implements Template {
    private final SearchCallback searchCallback;
    private final Action headerAction;
    private final boolean showKeyboardByDefault;
    private final String searchText;
    private final String searchHint;

    private SearchTemplate(Builder b) {
        searchCallback = b.searchCallback;
        headerAction = b.headerAction;
        showKeyboardByDefault = b.showKeyboardByDefault;
        searchText = b.searchText;
        searchHint = b.searchHint;
    }

    public SearchCallback getSearchCallback() {
        return searchCallback;
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    public boolean isShowKeyboardByDefault() {
        return showKeyboardByDefault;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getSearchHint() {
        return searchHint;
    }

    public interface SearchCallback {
        default void onSearchTextChanged(String searchText) {
        }

        default void onSearchSubmitted(String searchText) {
        }
    }

    /**
     * Unlike the library's builder, this one offers no result item list and no loading state.
     */
    public static final class Builder {
        private final SearchCallback searchCallback;
        private Action headerAction;
        /**
         * This stub defaults it to false, while the library shows the keyboard unless told not to.
         */
        private boolean showKeyboardByDefault;
        private String searchText;
        private String searchHint;

        public Builder(SearchCallback callback) {
            this.searchCallback = callback;
        }

        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder setShowKeyboardByDefault(boolean show) {
            this.showKeyboardByDefault = show;
            return this;
        }

        public Builder setSearchText(String searchText) {
            this.searchText = searchText;
            return this;
        }

        public Builder setSearchHint(String searchHint) {
            this.searchHint = searchHint;
            return this;
        }

        public SearchTemplate build() {
            return new SearchTemplate(this);
        }
    }
}
