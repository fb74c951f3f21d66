// Stand-in for VerticalTabLayout (q.rorbin.verticaltablayout), written from this app's calls.
package q.rorbin.verticaltablayout.widget;

import android.view.View;

/** One tab of a VerticalTabLayout, and the descriptions an adapter gives for it. */
public interface ITabView {
    View getTabView();

    TabTitle getTitle();

    /** Tab label: text, size in sp, and its colour when selected and when not. */
    final class TabTitle {
        private final String content;
        private final int textSize, colorSelected, colorNormal;

        private TabTitle(Builder b) {
            content = b.content;
            textSize = b.textSize;
            colorSelected = b.colorSelected;
            colorNormal = b.colorNormal;
        }

        public String getContent() { return content; }
        public int getTextSize() { return textSize; }
        public int getColorSelected() { return colorSelected; }
        public int getColorNormal() { return colorNormal; }

        public static class Builder {
            private String content = "";
            private int textSize = 16, colorSelected = 0xff000000, colorNormal = 0xff757575;

            public Builder setContent(String content) { this.content = content; return this; }
            public Builder setTextSize(int sp) { this.textSize = sp; return this; }
            public Builder setTextColor(int selected, int normal) { colorSelected = selected; colorNormal = normal; return this; }
            public TabTitle build() { return new TabTitle(this); }
        }
    }

    /** A badge on a tab (not drawn by this stand-in). */
    final class TabBadge {
        private final int backgroundColor;

        private TabBadge(Builder b) { backgroundColor = b.backgroundColor; }

        public int getBackgroundColor() { return backgroundColor; }

        public static class Builder {
            private int backgroundColor = 0xffff2239;

            public Builder setBackgroundColor(int color) { backgroundColor = color; return this; }
            public TabBadge build() { return new TabBadge(this); }
        }
    }

    /** An icon on a tab (not drawn by this stand-in). */
    final class TabIcon {
        private TabIcon() { }

        public static class Builder {
            public TabIcon build() { return new TabIcon(); }
        }
    }
}
