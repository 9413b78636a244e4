package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        private attr () {}

        /**
         * Background color for CardView.
         *
         * @attr name androidx.cardview:cardBackgroundColor
         */
        public static final int cardBackgroundColor=0x7f0300a3;
        /**
         * Corner radius for CardView.
         *
         * @attr name androidx.cardview:cardCornerRadius
         */
        public static final int cardCornerRadius=0x7f0300a4;
        /**
         * Base z-depth to set on CardView.
         *
         * @attr name androidx.cardview:cardElevation
         */
        public static final int cardElevation=0x7f0300a5;
        /**
         * Default state of shadow.
         *
         * @attr name androidx.cardview:cardMaxElevation
         */
        public static final int cardMaxElevation=0x7f0300a7;
        /**
         * To prevent CardView overlap mContent area.
         *
         * @attr name androidx.cardview:cardPreventCornerOverlap
         */
        public static final int cardPreventCornerOverlap=0x7f0300a8;
        /**
         * To enable platform specific compat paddings.
         *
         * @attr name androidx.cardview:cardUseCompatPadding
         */
        public static final int cardUseCompatPadding=0x7f0300a9;
        /**
         * @attr name androidx.cardview:cardViewStyle
         */
        public static final int cardViewStyle=0x7f0300aa;
        /**
         * Inner padding between the edges of the Card and children of the
         * CardView.
         *
         * @attr name androidx.cardview:contentPadding
         */
        public static final int contentPadding=0x7f03014b;
        /**
         * Inner padding between the bottom edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingBottom
         */
        public static final int contentPaddingBottom=0x7f03014c;
        /**
         * Inner padding between the left edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingLeft
         */
        public static final int contentPaddingLeft=0x7f03014e;
        /**
         * Inner padding between the right edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingRight
         */
        public static final int contentPaddingRight=0x7f03014f;
        /**
         * Inner padding between the top edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingTop
         */
        public static final int contentPaddingTop=0x7f030151;
    }
    public static final class color {
        private color() {}

        public static final int cardview_dark_background=0x7f050031;
        public static final int cardview_light_background=0x7f050032;
        public static final int cardview_shadow_end_color=0x7f050033;
        public static final int cardview_shadow_start_color=0x7f050034;
    }
    public static final class dimen {
        private dimen() {}

        public static final int cardview_compat_inset_shadow=0x7f06008d;
        public static final int cardview_default_elevation=0x7f06008e;
        public static final int cardview_default_radius=0x7f06008f;
    }
    public static final class style {
        private style() {}

        public static final int Base_CardView=0x7f130014;
        public static final int CardView=0x7f130123;
        public static final int CardView_Dark=0x7f130124;
        public static final int CardView_Light=0x7f130125;
    }
    /**
     * Attributes that can be used with a CardView.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
     * <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td>Background color for CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td>Corner radius for CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td>Base z-depth to set on CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td>Default state of shadow.</td></tr>
     * <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td>To prevent CardView overlap mContent area.</td></tr>
     * <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td>To enable platform specific compat paddings.</td></tr>
     * <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td>Inner padding between the edges of the Card and children of the
            CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td>Inner padding between the bottom edge of the Card and children of
            CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td>Inner padding between the left edge of the Card and children of
            CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td>Inner padding between the right edge of the Card and children of
            CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td>Inner padding between the top edge of the Card and children of
            CardView.</td></tr>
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
    public static final class styleable {
        private styleable() {}

        /**
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight=1;
        /**
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth=0;
        /**
         * Background color for CardView.
         *
         * @attr name androidx.cardview:cardBackgroundColor
         */
        public static final int CardView_cardBackgroundColor=2;
        /**
         * Corner radius for CardView.
         *
         * @attr name androidx.cardview:cardCornerRadius
         */
        public static final int CardView_cardCornerRadius=3;
        /**
         * Base z-depth to set on CardView.
         *
         * @attr name androidx.cardview:cardElevation
         */
        public static final int CardView_cardElevation=4;
        /**
         * Default state of shadow.
         *
         * @attr name androidx.cardview:cardMaxElevation
         */
        public static final int CardView_cardMaxElevation=5;
        /**
         * To prevent CardView overlap mContent area.
         *
         * @attr name androidx.cardview:cardPreventCornerOverlap
         */
        public static final int CardView_cardPreventCornerOverlap=6;
        /**
         * To enable platform specific compat paddings.
         *
         * @attr name androidx.cardview:cardUseCompatPadding
         */
        public static final int CardView_cardUseCompatPadding=7;
        /**
         * Inner padding between the edges of the Card and children of the
         * CardView.
         *
         * @attr name androidx.cardview:contentPadding
         */
        public static final int CardView_contentPadding=8;
        /**
         * Inner padding between the bottom edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingBottom
         */
        public static final int CardView_contentPaddingBottom=9;
        /**
         * Inner padding between the left edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingLeft
         */
        public static final int CardView_contentPaddingLeft=10;
        /**
         * Inner padding between the right edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingRight
         */
        public static final int CardView_contentPaddingRight=11;
        /**
         * Inner padding between the top edge of the Card and children of
         * CardView.
         *
         * @attr name androidx.cardview:contentPaddingTop
         */
        public static final int CardView_contentPaddingTop=12;
        public static final int[] CardView = {
            0x0101013f, 0x01010140,
            0x7f0300a3, 0x7f0300a4, 0x7f0300a5, 0x7f0300a7,
            0x7f0300a8, 0x7f0300a9, 0x7f03014b, 0x7f03014c,
            0x7f03014e, 0x7f03014f, 0x7f030151
        };
    }
}
