package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        /**
         * Background color of the CardView.
         *
         * <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
         * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
         * "<code>#<i>aarrggbb</i></code>".
         *
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setCardBackgroundColor}
         * @attr name androidx.cardview:cardBackgroundColor
         */
        public static final int cardBackgroundColor = 0x7f03006d;
        /**
         * Corner radius of the CardView.
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setRadius}
         * @attr name androidx.cardview:cardCornerRadius
         */
        public static final int cardCornerRadius = 0x7f03006e;
        /**
         * Elevation of the CardView.
         *
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setCardElevation}
         * @attr name androidx.cardview:cardElevation
         */
        public static final int cardElevation = 0x7f03006f;
        /**
         * Maximum Elevation value of the CardView.
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setMaxCardElevation}
         * @attr name androidx.cardview:cardMaxElevation
         */
        public static final int cardMaxElevation = 0x7f030070;
        /**
         * Whether CardView should add padding to its content to avoid drawing shadows
         * or other decorations on top of it.
         * @attr name androidx.cardview:cardPreventCornerOverlap
         */
        public static final int cardPreventCornerOverlap = 0x7f030071;
        /**
         * Adds compat padding to the CardView.
         * @attr name androidx.cardview:cardUseCompatPadding
         */
        public static final int cardUseCompatPadding = 0x7f030072;
        /**
         * Default CardView style.
         * @attr name androidx.cardview:cardViewStyle
         */
        public static final int cardViewStyle = 0x7f030073;
        /**
         * Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPadding
         */
        public static final int contentPadding = 0x7f0300d5;
        /**
         * Inner padding between the bottom edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingBottom
         */
        public static final int contentPaddingBottom = 0x7f0300d6;
        /**
         * Inner padding between the left edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingLeft
         */
        public static final int contentPaddingLeft = 0x7f0300d7;
        /**
         * Inner padding between the right edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingRight
         */
        public static final int contentPaddingRight = 0x7f0300d8;
        /**
         * Inner padding between the top edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingTop
         */
        public static final int contentPaddingTop = 0x7f0300d9;
    }
    public static final class color {
        private color() {}

        public static final int cardview_dark_background = 0x7f05002d;
        public static final int cardview_light_background = 0x7f05002e;
        public static final int cardview_shadow_end_color = 0x7f05002f;
        public static final int cardview_shadow_start_color = 0x7f050030;
    }
    public static final class dimen {
        private dimen() {}

        public static final int cardview_compat_inset_shadow = 0x7f060051;
        public static final int cardview_default_elevation = 0x7f060052;
        public static final int cardview_default_radius = 0x7f060053;
    }
    public static final class style {
        private style() {}

        public static final int Base_CardView = 0x7f10000f;
        public static final int CardView = 0x7f1000c7;
        public static final int CardView_Dark = 0x7f1000c8;
        public static final int CardView_Light = 0x7f1000c9;
    }
    public static final class styleable {
        private styleable() {}

        /**
         * Attributes that can be used with a CardView.
         *
         * <p>Includes the following attributes:</p>
         *
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td>Background color of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td>Corner radius of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td>Elevation of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td>Maximum Elevation value of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td>Whether CardView should add padding to its content to avoid drawing shadows or other decorations on top of it.</td></tr>
         * <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td>Adds compat padding to the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td>Inner padding between the edges of the Card and children of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td>Inner padding between the bottom edge of the Card and children of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td>Inner padding between the left edge of the Card and children of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td>Inner padding between the right edge of the Card and children of the CardView.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td>Inner padding between the top edge of the Card and children of the CardView.</td></tr>
         * </table>
         * @see #CardView_android_minHeight
         * @see #CardView_android_minWidth
         * @see #CardView_cardBackgroundColor
         * @see #CardView_cardCornerRadius
         * @see #CardView_cardElevation
         * @see #CardView_cardMaxElevation
         * @see #CardView_cardPreventCornerOverlap
         * @see #CardView_cardUseCompatPadding
         * @see #CardView_contentPadding
         * @see #CardView_contentPaddingBottom
         * @see #CardView_contentPaddingLeft
         * @see #CardView_contentPaddingRight
         * @see #CardView_contentPaddingTop
         */
        public static final int[] CardView = {
            0x0101013f, 0x01010140, 0x7f03006d, 0x7f03006e,
            0x7f03006f, 0x7f030070, 0x7f030071, 0x7f030072,
            0x7f0300d5, 0x7f0300d6, 0x7f0300d7, 0x7f0300d8,
            0x7f0300d9
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #CardView} array.
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Background color of the CardView.
         *
         * <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
         * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
         * "<code>#<i>aarrggbb</i></code>".
         *
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setCardBackgroundColor}
         * @attr name androidx.cardview:cardBackgroundColor
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Corner radius of the CardView.
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setRadius}
         * @attr name androidx.cardview:cardCornerRadius
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Elevation of the CardView.
         *
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setCardElevation}
         * @attr name androidx.cardview:cardElevation
         */
        public static final int CardView_cardElevation = 4;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Maximum Elevation value of the CardView.
         * <p>Related Methods: {@link androidx.cardview.widget.CardView#setMaxCardElevation}
         * @attr name androidx.cardview:cardMaxElevation
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Whether CardView should add padding to its content to avoid drawing shadows
         * or other decorations on top of it.
         * @attr name androidx.cardview:cardPreventCornerOverlap
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Adds compat padding to the CardView.
         * @attr name androidx.cardview:cardUseCompatPadding
         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPadding
         */
        public static final int CardView_contentPadding = 8;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Inner padding between the bottom edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingBottom
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Inner padding between the left edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingLeft
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Inner padding between the right edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingRight
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>Inner padding between the top edge of the Card and children of the
         * CardView.
         * @attr name androidx.cardview:contentPaddingTop
         */
        public static final int CardView_contentPaddingTop = 12;
    }
}
