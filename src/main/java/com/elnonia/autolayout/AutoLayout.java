/*
 * Scales the sizes of an inflated view tree to the current screen. Each public setContentView
 * entry point builds an instance that holds the root view and its Resources, then walks the tree
 * depth-first. Each view's String tag is read as comma-separated flags. These flags can skip the
 * view, its children or both, or choose width- or height-based scaling for a single property.
 * Width, height, margins, padding, minimum size and, for text views, text size are rescaled in
 * place. A positive pixel value is turned into design units using AutoLayoutConfig's
 * resource-based reference size, then mapped to the real screen size in pixels.
 */
package com.elnonia.autolayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoLayout {

    /**
     * Scaling modes returned by getResizeType: width-based values follow the screen width,
     * height-based ones follow the screen height.
     */
    private static final int RESIZE_TYPE_IGNORE = 0;
    private static final int RESIZE_TYPE_WIDTH  = 1;
    private static final int RESIZE_TYPE_HEIGHT = 2;

    /**
     * Root of the tree walked by one pass; the Resources supply both the reference dimens and the
     * display metrics.
     */
    private ViewGroup mContentView;
    private Resources mResources;

    private static int mScreenMaxWidth = -1;
    private static int mScreenMaxHeight = -1;

    private AutoLayout(ViewGroup contentView, Resources resources) {
        mContentView = contentView;
        mResources = resources;
    }

    public static void setContentView(Activity activity, int layoutResID) {

        // Inflation must come first so the content frame already holds the new layout when the
        // walk starts.
        activity.setContentView(layoutResID);

        // android.R.id.content is the frame that receives the layout, so the walk starts there and
        // resizes that frame too.
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        Resources resources = activity.getResources();

        new AutoLayout(contentView, resources).resizeView();
    }

    public static void setContentView(Dialog dialog, int layoutResID) {

        dialog.setContentView(layoutResID);

        ViewGroup contentView = dialog.findViewById(android.R.id.content);
        Resources resources = dialog.getContext().getResources();

        new AutoLayout(contentView, resources).resizeView();
    }

    /**
     * Scales an existing tree rooted at contentView, root included; no inflation happens here.
     */
    public static void setContentView(ViewGroup contentView) {

        Resources resources = contentView.getContext().getResources();

        new AutoLayout(contentView, resources).resizeView();
    }

    private void resizeView() {

        resizeView(mContentView);
    }

    private void resizeView(View view) {

        // Tag flag all_n skips this view and its whole subtree.
        if (isIgnoredAll(view)) {
            return;
        }

        // self_n leaves this view unchanged but still descends into its children. instanceof takes
        // the first match, so a Button or EditText goes through resizeTextView and a ScrollView or
        // DatePicker through resizeFrameLayout.
        if (!isIgnoredSelf(view)) {
            if (view instanceof LinearLayout) {
                resizeLinearLayout((LinearLayout) view);
            } else if (view instanceof FrameLayout) {
                resizeFrameLayout((FrameLayout) view);
            } else if (view instanceof TextView) {
                resizeTextView((TextView) view);
            } else if (view instanceof ImageView) {
                resizeImageView((ImageView) view);
            } else if (view instanceof ProgressBar) {
                resizeProgressBar((ProgressBar) view);
            } else if (view instanceof ListView) {
                resizeListView((ListView) view);
            } else if (view instanceof WebView) {
                resizeWebView((WebView) view);
            } else {
                // Any other type, such as RelativeLayout, aborts the pass unless it is tagged
                // self_n or all_n; views visited earlier in the walk stay already scaled.
                throw new RuntimeException("AutoLayout: [" + view.getClass().toString() + "] not support, please ask project manager to modify code immediately");
            }
        }

        // children_n stops the descent here while this view itself is still resized.
        if ((view instanceof ViewGroup)
                && (!isIgnoredChildren(view))) {

            ViewGroup viewGroup = (ViewGroup) view;
            List<View> childrenList = getChildren(viewGroup);
            for (View childView : childrenList) {
                resizeView(childView);
            }
        }
    }

    /**
     * Every handler below runs the same margin, padding and minimum-size steps; only
     * resizeTextView adds a text-size step.
     */
    private void resizeLinearLayout(LinearLayout layout) {
        resizeMargin(layout);
        resizePadding(layout);
        resizeMinimum(layout);
    }

    private void resizeFrameLayout(FrameLayout layout) {
        resizeMargin(layout);
        resizePadding(layout);
        resizeMinimum(layout);
    }

    private void resizeTextView(TextView view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);

        resizeTextSize(view);
    }

    private void resizeImageView(ImageView view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);
    }

    private void resizeProgressBar(ProgressBar view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);
    }

    private void resizeListView(ListView view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);
    }

    private void resizeWebView(WebView view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);
    }

    private void resizeDatePicker(android.widget.DatePicker view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);
    }

    private void resizeTimePicker(android.widget.TimePicker view) {
        resizeMargin(view);
        resizePadding(view);
        resizeMinimum(view);
    }

    private void resizeMargin(View view) {

        boolean isChanged = false;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A root inflated without a parent has no layout params, so no size or margin to scale.
        if (layoutParams == null) {
            return;
        }

        int resizeType = 0;

        // Each of the six values is tested on its own: MATCH_PARENT and WRAP_CONTENT are negative
        // and unset margins are zero, so only positive pixel values change.
        resizeType = getResizeType("layout_width", layoutParams.width, view.getTag(), RESIZE_TYPE_WIDTH);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            layoutParams.width = getResizeValue(resizeType, layoutParams.width);
            isChanged = true;
        }

        // Heights and vertical margins default to height-based scaling, widths and horizontal
        // margins to width-based; a tag such as layout_height_x overrides a single property.
        resizeType = getResizeType("layout_height", layoutParams.height, view.getTag(), RESIZE_TYPE_HEIGHT);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            layoutParams.height = getResizeValue(resizeType, layoutParams.height);
            isChanged = true;
        }

        resizeType = getResizeType("layout_margin_left", layoutParams.leftMargin, view.getTag(), RESIZE_TYPE_WIDTH);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            layoutParams.leftMargin = getResizeValue(resizeType, layoutParams.leftMargin);
            isChanged = true;
        }

        resizeType = getResizeType("layout_margin_top", layoutParams.topMargin, view.getTag(), RESIZE_TYPE_HEIGHT);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            layoutParams.topMargin = getResizeValue(resizeType, layoutParams.topMargin);
            isChanged = true;
        }

        resizeType = getResizeType("layout_margin_right", layoutParams.rightMargin, view.getTag(), RESIZE_TYPE_WIDTH);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            layoutParams.rightMargin = getResizeValue(resizeType, layoutParams.rightMargin);
            isChanged = true;
        }

        resizeType = getResizeType("layout_margin_bottom", layoutParams.bottomMargin, view.getTag(), RESIZE_TYPE_HEIGHT);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            layoutParams.bottomMargin = getResizeValue(resizeType, layoutParams.bottomMargin);
            isChanged = true;
        }

        // The params object is edited in place, but setLayoutParams is still called once so the
        // view requests a new layout; untouched views skip the call.
        if (isChanged) {
            view.setLayoutParams(layoutParams);
        }
    }

    private void resizePadding(View view) {

        boolean isChanged = false;

        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        int resizeType = 0;

        // When all four sides are equal and positive, one "padding_all" flag controls them,
        // width-based by default.
        if (paddingLeft > 0 && paddingLeft == paddingTop && paddingTop == paddingRight && paddingBottom == paddingLeft) {
            // Example: padding 20 on all sides with no tag scales all four sides by the width
            // ratio, so vertical padding tracks width too; padding_all_y switches them to height.
            resizeType = getResizeType("padding_all", paddingLeft, view.getTag(), RESIZE_TYPE_WIDTH);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                int newValue = getResizeValue(resizeType, paddingLeft);
                paddingLeft = newValue;
                paddingTop = newValue;
                paddingRight = newValue;
                paddingBottom = newValue;
                isChanged = true;
            }
        } else {
            // Unequal or zero paddings are handled side by side; a zero side stays zero because
            // getResizeType ignores non-positive values.
            resizeType = getResizeType("padding_left", paddingLeft, view.getTag(), RESIZE_TYPE_WIDTH);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                paddingLeft = getResizeValue(resizeType, paddingLeft);
                isChanged = true;
            }

            resizeType = getResizeType("padding_top", paddingTop, view.getTag(), RESIZE_TYPE_HEIGHT);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                paddingTop = getResizeValue(resizeType, paddingTop);
                isChanged = true;
            }

            resizeType = getResizeType("padding_right", paddingRight, view.getTag(), RESIZE_TYPE_WIDTH);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                paddingRight = getResizeValue(resizeType, paddingRight);
                isChanged = true;
            }

            resizeType = getResizeType("padding_bottom", paddingBottom, view.getTag(), RESIZE_TYPE_HEIGHT);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                paddingBottom = getResizeValue(resizeType, paddingBottom);
                isChanged = true;
            }
        }

        if (isChanged) {
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    private void resizeTextSize(TextView view) {

        boolean isChanged = false;

        // getTextSize returns pixels as a float and the fraction is dropped before scaling; text
        // size defaults to height-based scaling.
        int textSize = (int)view.getTextSize();

        int resizeType = 0;

        resizeType = getResizeType("textSize", textSize, view.getTag(), RESIZE_TYPE_HEIGHT);
        if (resizeType != RESIZE_TYPE_IGNORE) {
            textSize = getResizeValue(resizeType, textSize);
            isChanged = true;
        }

        if (isChanged) {
            // COMPLEX_UNIT_PX keeps the result in raw pixels, because the one-argument setTextSize
            // would read it as sp and scale it again.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private void resizeMinimum(View view) {

        // getMinimumHeight and getMinimumWidth need API 16, so on older versions minimum sizes are
        // left as they are.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            boolean isChanged = false;

            int minHeight = view.getMinimumHeight();

            int resizeType = RESIZE_TYPE_IGNORE;

            // A zero minimum is ignored. minHeight defaults to height-based scaling and minWidth
            // to width-based.
            resizeType = getResizeType("minHeight", minHeight, view.getTag(), RESIZE_TYPE_HEIGHT);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                minHeight = getResizeValue(resizeType, minHeight);
                isChanged = true;
            }

            if (isChanged) {
                view.setMinimumHeight(minHeight);
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            boolean isChanged = false;

            int minWidth = view.getMinimumWidth();

            int resizeType = RESIZE_TYPE_IGNORE;

            resizeType = getResizeType("minWidth", minWidth, view.getTag(), RESIZE_TYPE_WIDTH);
            if (resizeType != RESIZE_TYPE_IGNORE) {
                minWidth = getResizeValue(resizeType, minWidth);
                isChanged = true;
            }

            if (isChanged) {
                view.setMinimumWidth(minWidth);
            }
        }
    }

    // Tag flags "<name>_n", "<name>_x", "<name>_y" force ignore, width-based or height-based scaling
    private int getResizeType(String flagName, int oldLength, Object obj, int defResizeType) {

        // Non-positive lengths, including MATCH_PARENT, WRAP_CONTENT and zero, are never scaled,
        // whatever the tag says.
        if (oldLength <= 0) {
            return RESIZE_TYPE_IGNORE;
        }

        String tag = "";

        // A missing tag or a tag that is not a String counts as empty, so the default mode
        // applies.
        if (obj != null && obj instanceof String) {
            tag = (String)obj;
        }

        // Commas wrap both the tag and the flag so only whole tokens match: the tag
        // "textSize_x,self_n" becomes ",textSize_x,self_n," and contains ",textSize_x,". A space
        // after a comma prevents a match.
        tag = "," + tag + ",";
        String xFlag = "," + flagName + "_x,";
        String yFlag = "," + flagName + "_y,";
        String nFlag = "," + flagName + "_n,";

        // When several flags for one property are present, _n wins over _x and _x wins over _y.
        if (tag.indexOf(nFlag) >= 0) {
            return RESIZE_TYPE_IGNORE;
        } else if (tag.indexOf(xFlag) >= 0) {
            return RESIZE_TYPE_WIDTH;
        } else if (tag.indexOf(yFlag) >= 0) {
            return RESIZE_TYPE_HEIGHT;
        } else {
            return defResizeType;
        }
    }

    // Converts the resource value back to design units, then scales it to the screen
    private int getResizeValue(int resizeType, int oldValue) {

        // All of this is integer arithmetic, and the division truncates. Example: if the x720
        // dimen resolves to 1000 px on a 1080 px wide screen, a 500 px width becomes 500*720/1000
        // = 360 design units, then getBestWidth gives 1080*360/720 = 540 px.
        if (resizeType == RESIZE_TYPE_WIDTH) {
            int newValue = Math.round(oldValue * AutoLayoutConfig.DESIGN_MAX_WIDTH / AutoLayoutConfig.getCurrentMaxWidth(mResources));
            return getBestWidth(mResources, newValue);
        } else {
            // Height-based values use the y1280 dimen and the screen height in the same way.
            int newValue = Math.round(oldValue * AutoLayoutConfig.DESIGN_MAX_HEIGHT / AutoLayoutConfig.getCurrentMaxHeight(mResources));
            return getBestHeight(mResources, newValue);
        }
    }

    /**
     * Each of the three ignore checks wraps the tag in commas and looks for one whole token, just
     * as getResizeType does.
     */
    private boolean isIgnoredAll(View view) {

        String tag = "";

        Object tagObj = view.getTag();
        if (tagObj != null && tagObj instanceof String) {
            tag = (String)tagObj;
        }

        tag = "," + tag + ",";
        String nFlag = "," + "all_n" + ",";

        if (tag.indexOf(nFlag) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isIgnoredSelf(View view) {

        String tag = "";

        Object tagObj = view.getTag();
        if (tagObj != null && tagObj instanceof String) {
            tag = (String)tagObj;
        }

        tag = "," + tag + ",";
        String nFlag = "," + "self_n" + ",";

        if (tag.indexOf(nFlag) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isIgnoredChildren(View view) {

        String tag = "";

        Object tagObj = view.getTag();
        if (tagObj != null && tagObj instanceof String) {
            tag = (String)tagObj;
        }

        tag = "," + tag + ",";
        String nFlag = "," + "children_n" + ",";

        if (tag.indexOf(nFlag) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private List<View> getChildren(ViewGroup v) {
        List<View> views = new ArrayList<View>();

        // Pickers are treated as leaves: their inner views are never walked, so only the picker's
        // own params, padding and minimum size scale.
        if (v instanceof android.widget.DatePicker) {
            return views;
        }

        if (v instanceof android.widget.TimePicker) {
            return views;
        }

        for (int i = 0; i < v.getChildCount(); i++ ) {
            views.add(v.getChildAt(i));
        }
        return views;
    }

    public static int getBestWidth(Resources resources, int designWidthPx) {
        // Screen width times design units over 720, truncated; for example, 1 unit on a 480 px
        // screen gives 0, which becomes 1, so a positive size never collapses to nothing.
        int newWidthPx = Math.round(getScreenMaxWidth(resources) * designWidthPx / AutoLayoutConfig.DESIGN_MAX_WIDTH);
        if (newWidthPx <= 0) {
            newWidthPx = 1;
        }
        return newWidthPx;
    }

    public static int getBestHeight(Resources resources, int designHeightPx) {
        // Same mapping against the 1280-unit design height and the screen height in pixels, with
        // the same floor of 1.
        int newHeightPx = Math.round(getScreenMaxHeight(resources) * designHeightPx / AutoLayoutConfig.DESIGN_MAX_HEIGHT);
        if (newHeightPx <= 0) {
            newHeightPx = 1;
        }
        return newHeightPx;
    }

    public static int getScreenMaxWidth(Resources resources) {
        // Read from the display metrics on every call; nothing here caches it.
        return resources.getDisplayMetrics().widthPixels;
    }

    public static int getScreenMaxHeight(Resources resources) {
        return resources.getDisplayMetrics().heightPixels;
    }
}
