package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr () {}

        /**
         * Enables or disables the use of fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollEnabled
         */
        public static final int fastScrollEnabled=0x7f0301e3;
        /**
         * Sets the thumb drawable for a horizontal fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollHorizontalThumbDrawable
         */
        public static final int fastScrollHorizontalThumbDrawable=0x7f0301e4;
        /**
         * Sets the track drawable for a horizontal fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollHorizontalTrackDrawable
         */
        public static final int fastScrollHorizontalTrackDrawable=0x7f0301e5;
        /**
         * Sets the thumb drawable for a vertical fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollVerticalThumbDrawable
         */
        public static final int fastScrollVerticalThumbDrawable=0x7f0301e6;
        /**
         * Sets the track drawable for a vertical fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollVerticalTrackDrawable
         */
        public static final int fastScrollVerticalTrackDrawable=0x7f0301e7;
        /**
         * Sets a custom <code>LayoutManager</code> for the RecyclerView.
         *
         * @attr name androidx.recyclerview:layoutManager
         */
        public static final int layoutManager=0x7f030284;
        /**
         * When set to true, reverses the layout direction.
         *
         * @attr name androidx.recyclerview:reverseLayout
         */
        public static final int reverseLayout=0x7f0303b6;
        /**
         * Controls the number of columns in a grid
         *
         * @attr name androidx.recyclerview:spanCount
         */
        public static final int spanCount=0x7f0303f0;
        /**
         * When set to true, LayoutManager will start laying out items from the end of the UI.
         *
         * @attr name androidx.recyclerview:stackFromEnd
         */
        public static final int stackFromEnd=0x7f0303fb;
        public static final int recyclerViewStyle=0x7f0303b0;
    }
    public static final class dimen {
        private dimen() {}

        /**
         * Default thickness for fastscroller tracks.
         */
        public static final int fastscroll_default_thickness=0x7f0600ce;
        /**
         * Default margins for fastscroller handles.
         */
        public static final int fastscroll_margin=0x7f0600cf;
        /**
         * Minimum range for the fast scrollbar to appear.
         */
        public static final int fastscroll_minimum_range=0x7f0600d0;
        public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f0600d9;
        public static final int item_touch_helper_swipe_escape_max_velocity=0x7f0600da;
        public static final int item_touch_helper_swipe_escape_velocity=0x7f0600db;
    }
    public static final class id {
        private id() {}

        public static final int item_touch_helper_previous_elevation=0x7f0902ab;
    }
    /**
     * Attributes that can be used with a RecyclerView.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #RecyclerView_android_orientation android:orientation}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_android_clipToPadding android:clipToPadding}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_android_descendantFocusability android:descendantFocusability}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollEnabled androidx.recyclerview:fastScrollEnabled}</code></td><td>Enables or disables the use of fast scroller.</td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable androidx.recyclerview:fastScrollHorizontalThumbDrawable}</code></td><td>Sets the thumb drawable for a horizontal fast scroller.</td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable androidx.recyclerview:fastScrollHorizontalTrackDrawable}</code></td><td>Sets the track drawable for a horizontal fast scroller.</td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable androidx.recyclerview:fastScrollVerticalThumbDrawable}</code></td><td>Sets the thumb drawable for a vertical fast scroller.</td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable androidx.recyclerview:fastScrollVerticalTrackDrawable}</code></td><td>Sets the track drawable for a vertical fast scroller.</td></tr>
     * <tr><td><code>{@link #RecyclerView_layoutManager androidx.recyclerview:layoutManager}</code></td><td>Sets a custom <code>LayoutManager</code> for the RecyclerView.</td></tr>
     * <tr><td><code>{@link #RecyclerView_reverseLayout androidx.recyclerview:reverseLayout}</code></td><td>When set to true, reverses the layout direction.</td></tr>
     * <tr><td><code>{@link #RecyclerView_spanCount androidx.recyclerview:spanCount}</code></td><td>Controls the number of columns in a grid</td></tr>
     * <tr><td><code>{@link #RecyclerView_stackFromEnd androidx.recyclerview:stackFromEnd}</code></td><td>
     *              When set to true, LayoutManager will start laying out items from the end of the UI.</td></tr>
     * </table>
     * @see #RecyclerView_android_orientation
     * @see #RecyclerView_android_clipToPadding
     * @see #RecyclerView_android_descendantFocusability
     * @see #RecyclerView_fastScrollEnabled
     * @see #RecyclerView_fastScrollHorizontalThumbDrawable
     * @see #RecyclerView_fastScrollHorizontalTrackDrawable
     * @see #RecyclerView_fastScrollVerticalThumbDrawable
     * @see #RecyclerView_fastScrollVerticalTrackDrawable
     * @see #RecyclerView_layoutManager
     * @see #RecyclerView_reverseLayout
     * @see #RecyclerView_spanCount
     * @see #RecyclerView_stackFromEnd
     */
    public static final class styleable {
        private styleable() {}

        /**
         * @attr name android:clipToPadding
         */
        public static final int RecyclerView_android_clipToPadding=1;
        /**
         * @attr name android:descendantFocusability
         */
        public static final int RecyclerView_android_descendantFocusability=2;
        /**
         * @attr name android:orientation
         */
        public static final int RecyclerView_android_orientation=0;
        /**
         * Enables or disables the use of fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollEnabled
         */
        public static final int RecyclerView_fastScrollEnabled=3;
        /**
         * Sets the thumb drawable for a horizontal fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollHorizontalThumbDrawable
         */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable=4;
        /**
         * Sets the track drawable for a horizontal fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollHorizontalTrackDrawable
         */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable=5;
        /**
         * Sets the thumb drawable for a vertical fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollVerticalThumbDrawable
         */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable=6;
        /**
         * Sets the track drawable for a vertical fast scroller.
         *
         * @attr name androidx.recyclerview:fastScrollVerticalTrackDrawable
         */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable=7;
        /**
         * Sets a custom <code>LayoutManager</code> for the RecyclerView.
         *
         * @attr name androidx.recyclerview:layoutManager
         */
        public static final int RecyclerView_layoutManager=8;
        /**
         * When set to true, reverses the layout direction.
         *
         * @attr name androidx.recyclerview:reverseLayout
         */
        public static final int RecyclerView_reverseLayout=9;
        /**
         * Controls the number of columns in a grid
         *
         * @attr name androidx.recyclerview:spanCount
         */
        public static final int RecyclerView_spanCount=10;
        /**
         * When set to true, LayoutManager will start laying out items from the end of the UI.
         *
         * @attr name androidx.recyclerview:stackFromEnd
         */
        public static final int RecyclerView_stackFromEnd=11;
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1,
            0x7f0301e3, 0x7f0301e4, 0x7f0301e5, 0x7f0301e6,
            0x7f0301e7, 0x7f030284, 0x7f0303b6, 0x7f0303f0,
            0x7f0303fb
        };
    }
}
