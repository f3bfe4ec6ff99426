/*
 * Draws a bordered bar of two equal-width clickable segments and keeps their labels, colors and
 * page visibility in step with which segment is current. Each setter changes one field and then
 * redraws everything, so the setters may come in any order.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.util.CompatibilityManager;

/**
 * Two headers in a bordered bar, each with its count, that choose which of two pages shows. The
 * pages belong to the page that holds the control; the control only shows one and hides the other.
 */
public class BorderedSegmentedControl extends LinearLayout {

    private final Configuration configuration = GetSocial.getConfiguration();
    private final Segment segment1;
    private final Segment segment2;
    /**
     * The segment whose page is visible; it is the first one until a segment is clicked.
     */
    private Segment current;

    public BorderedSegmentedControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // Eight dp in pixels: at density 2 this is 16, used for each outer margin.
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
        GradientDrawable border = new GradientDrawable();
        // The border is an eighth of the margin, one dp, but never below one pixel: density 0.75
        // gives a margin of 6, and 6/8 = 0 is raised to 1.
        border.setStroke(Math.max(1, margin / 8), configuration.getColor("segmented-control.border-color"));
        CompatibilityManager.viewSetBackground(this, border);
        // One pixel of padding keeps the segments' backgrounds off the border line.
        setPadding(1, 1, 1, 1);

        segment1 = new Segment(context);
        segment2 = new Segment(context);
        current = segment1;
        update();
    }

    public void setHeader1(String header) {
        segment1.header = header;
        update();
    }

    public void setHeader2(String header) {
        segment2.header = header;
        update();
    }

    public void setContentView1(ContentView contentView) {
        segment1.contentView = contentView;
        update();
    }

    public void setContentView2(ContentView contentView) {
        segment2.contentView = contentView;
        update();
    }

    public void setCount1(int count) {
        segment1.count = count;
        update();
    }

    public void setCount2(int count) {
        segment2.count = count;
        update();
    }

    /**
     * The page of the chosen header.
     */
    public ContentView getCurrentContentView() {
        return current.contentView;
    }

    /**
     * Rebuilds both segments from their fields, so a page that is set later is hidden or shown at
     * once.
     */
    private void update() {
        for (Segment segment : new Segment[]{segment1, segment2}) {
            // A count above zero is shown after the header: header Friends with count 3 reads
            // Friends (3); a count of zero or less shows the header alone.
            segment.setText(segment.count > 0 ? segment.header + " (" + segment.count + ")" : segment.header);
            segment.setBackgroundColor(configuration.getColor(segment == current ? "segmented-control.selected-bg-color" : "segmented-control.bg-color"));
            // A segment whose page is not set yet only gets its text and color.
            if (segment.contentView != null) {
                segment.contentView.setVisibility(segment == current ? VISIBLE : GONE);
            }
        }
    }

    class Segment extends TextView {
        String header;
        ContentView contentView;
        int count;

        Segment(Context context) {
            super(context);
            Utilities.setTextStyle(this, configuration.getTextStyle("segmented-control.text-style"));
            setGravity(Gravity.CENTER);
            int padding = Math.round(8 * getResources().getDisplayMetrics().density);
            setPadding(0, padding, 0, padding);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    current = Segment.this;
                    update();
                }
            });
            // Each segment adds itself on construction with zero width and weight 1, so the two
            // halves share the width; segment1 is built first and so sits on the left.
            BorderedSegmentedControl.this.addView(this, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
