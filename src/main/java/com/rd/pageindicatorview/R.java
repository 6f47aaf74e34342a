package com.rd.pageindicatorview;

public final class R {
    public static final class attr {
        public static final int piv_animationDuration=0x7f04017c;
        public static final int piv_animationType=0x7f04017d;
        public static final int piv_autoVisibility=0x7f04017e;
        public static final int piv_count=0x7f04017f;
        public static final int piv_dynamicCount=0x7f040180;
        public static final int piv_interactiveAnimation=0x7f040181;
        public static final int piv_orientation=0x7f040182;
        public static final int piv_padding=0x7f040183;
        public static final int piv_radius=0x7f040184;
        public static final int piv_rtl_mode=0x7f040185;
        public static final int piv_scaleFactor=0x7f040186;
        public static final int piv_select=0x7f040187;
        public static final int piv_selectedColor=0x7f040188;
        public static final int piv_strokeWidth=0x7f040189;
        public static final int piv_unselectedColor=0x7f04018a;
        public static final int piv_viewPager=0x7f04018b;
    }
    public static final class id {
        public static final int auto=0x7f090033;
        public static final int color=0x7f090067;
        public static final int drop=0x7f0900b5;
        public static final int fill=0x7f0900d2;
        public static final int horizontal=0x7f09010a;
        public static final int none=0x7f09020b;
        public static final int off=0x7f090210;
        public static final int on=0x7f090211;
        public static final int scale=0x7f090252;
        public static final int slide=0x7f090285;
        public static final int swap=0x7f0902a8;
        public static final int thinWorm=0x7f0902b6;
        public static final int vertical=0x7f0902ec;
        public static final int worm=0x7f0902ff;
    }
    public static final class styleable {
        /** Attributes that can be used with a PageIndicatorView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_animationDuration com.rd.pageindicatorview:piv_animationDuration}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_animationType com.rd.pageindicatorview:piv_animationType}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_autoVisibility com.rd.pageindicatorview:piv_autoVisibility}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_count com.rd.pageindicatorview:piv_count}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_dynamicCount com.rd.pageindicatorview:piv_dynamicCount}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_interactiveAnimation com.rd.pageindicatorview:piv_interactiveAnimation}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_orientation com.rd.pageindicatorview:piv_orientation}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_padding com.rd.pageindicatorview:piv_padding}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_radius com.rd.pageindicatorview:piv_radius}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_rtl_mode com.rd.pageindicatorview:piv_rtl_mode}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_scaleFactor com.rd.pageindicatorview:piv_scaleFactor}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_select com.rd.pageindicatorview:piv_select}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_selectedColor com.rd.pageindicatorview:piv_selectedColor}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_strokeWidth com.rd.pageindicatorview:piv_strokeWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_unselectedColor com.rd.pageindicatorview:piv_unselectedColor}</code></td><td></td></tr>
           <tr><td><code>{@link #PageIndicatorView_piv_viewPager com.rd.pageindicatorview:piv_viewPager}</code></td><td></td></tr>
           </table>
           @see #PageIndicatorView_piv_animationDuration
           @see #PageIndicatorView_piv_animationType
           @see #PageIndicatorView_piv_autoVisibility
           @see #PageIndicatorView_piv_count
           @see #PageIndicatorView_piv_dynamicCount
           @see #PageIndicatorView_piv_interactiveAnimation
           @see #PageIndicatorView_piv_orientation
           @see #PageIndicatorView_piv_padding
           @see #PageIndicatorView_piv_radius
           @see #PageIndicatorView_piv_rtl_mode
           @see #PageIndicatorView_piv_scaleFactor
           @see #PageIndicatorView_piv_select
           @see #PageIndicatorView_piv_selectedColor
           @see #PageIndicatorView_piv_strokeWidth
           @see #PageIndicatorView_piv_unselectedColor
           @see #PageIndicatorView_piv_viewPager
         */
        public static final int[] PageIndicatorView = {
            0x7f04017c, 0x7f04017d, 0x7f04017e, 0x7f04017f,
            0x7f040180, 0x7f040181, 0x7f040182, 0x7f040183,
            0x7f040184, 0x7f040185, 0x7f040186, 0x7f040187,
            0x7f040188, 0x7f040189, 0x7f04018a, 0x7f04018b
        };
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_animationDuration}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_animationDuration
        */
        public static final int PageIndicatorView_piv_animationDuration = 0;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_animationType}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_animationType
        */
        public static final int PageIndicatorView_piv_animationType = 1;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_autoVisibility}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_autoVisibility
        */
        public static final int PageIndicatorView_piv_autoVisibility = 2;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_count}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_count
        */
        public static final int PageIndicatorView_piv_count = 3;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_dynamicCount}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_dynamicCount
        */
        public static final int PageIndicatorView_piv_dynamicCount = 4;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_interactiveAnimation}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_interactiveAnimation
        */
        public static final int PageIndicatorView_piv_interactiveAnimation = 5;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_orientation}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_orientation
        */
        public static final int PageIndicatorView_piv_orientation = 6;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_padding}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_padding
        */
        public static final int PageIndicatorView_piv_padding = 7;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_radius}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_radius
        */
        public static final int PageIndicatorView_piv_radius = 8;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_rtl_mode}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_rtl_mode
        */
        public static final int PageIndicatorView_piv_rtl_mode = 9;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_scaleFactor}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_scaleFactor
        */
        public static final int PageIndicatorView_piv_scaleFactor = 10;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_select}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_select
        */
        public static final int PageIndicatorView_piv_select = 11;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_selectedColor}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_selectedColor
        */
        public static final int PageIndicatorView_piv_selectedColor = 12;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_strokeWidth}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_strokeWidth
        */
        public static final int PageIndicatorView_piv_strokeWidth = 13;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_unselectedColor}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_unselectedColor
        */
        public static final int PageIndicatorView_piv_unselectedColor = 14;
        /**
          <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_viewPager}
          attribute's value can be found in the {@link #PageIndicatorView} array.
          @attr name com.rd.pageindicatorview:piv_viewPager
        */
        public static final int PageIndicatorView_piv_viewPager = 15;
    };
}
