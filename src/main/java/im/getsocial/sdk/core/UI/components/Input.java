/*
 * Builds a column of a top divider, a row that holds the text field and the post button, and a
 * bottom divider; both dividers stay hidden until their show method is called. A tap on the
 * button, or any editor action from the field, hands the current text to the listener's onSubmit.
 * Every text change calls the listener's onTextChanged, so the owner decides when to post, clear
 * or disable. Nothing here checks the text before submitting; the owner can ask isPostEnabled for
 * that.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;

/**
 * A text field with a post button; the button and the keyboard's send key submit the text.
 */
public class Input extends LinearLayout {

    private final CustomEditText editText;
    private final TextView postButton;
    private final View topDivider;
    private final View bottomDivider;

    public Input(Context context, String placeholder, final OnSubmitListener onSubmitListener) {
        super(context);
        setOrientation(VERTICAL);
        Configuration configuration = GetSocial.getConfiguration();
        // One padding value pads all four sides of the row and also sets the gap between the field
        // and the button.
        int padding = configuration.getDimension("input.padding");

        topDivider = divider(context, configuration);
        addView(topDivider);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText = new CustomEditText(context);
        editText.setHint(placeholder);
        Utilities.setTextStyle(editText, configuration.getTextStyle("input.text-style"));
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // A single-line field turns the enter key into an editor action instead of a new line, and
        // that action is what reaches the submit listener below.
        editText.setSingleLine(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, android.view.KeyEvent keyEvent) {
                onSubmitListener.onSubmit(Input.this, getText());
                // Returning true marks the action as handled, so the keyboard does not go on to
                // its default handling; any action id submits, not only send.
                return true;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called for every change, including the one clear() makes when it sets empty
                // text.
                onSubmitListener.onTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A width of 0 with weight 1 lets the field take all the width that the post button
        // leaves.
        row.addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        postButton = new TextView(context);
        postButton.setText(Localisation.getLanguageStrings().PostButton);
        TextStyle postStyle = configuration.getTextStyle("input.post-button.text-style");
        Utilities.setTextStyle(postButton, postStyle);
        // An enabled and a disabled post button differ in colour.
        postButton.setTextColor(new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
            new int[]{configuration.getColor("input.post-button.disabled-color"), postStyle.getTextColor()}));
        // Left padding only: the row already pads the outer edges, so this is just the gap between
        // the field and the button.
        postButton.setPadding(padding, 0, 0, 0);
        postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitListener.onSubmit(Input.this, getText());
            }
        });
        row.addView(postButton);

        bottomDivider = divider(context, configuration);
        addView(bottomDivider);
    }

    private static View divider(Context context, Configuration configuration) {
        View divider = new View(context);
        divider.setBackgroundColor(configuration.getColor("input.divider-color"));
        // The height is at least one pixel, so a configured height of 0 still draws a 1-pixel
        // line.
        divider.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, configuration.getDimension("input.divider-height"))));
        divider.setVisibility(GONE);
        return divider;
    }

    /**
     * Whether there is text to post, spaces aside.
     */
    public boolean isPostEnabled() {
        // Trimming makes text of only spaces count as empty, while " a " enables posting.
        return !getText().trim().isEmpty();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clear() {
        editText.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A layout's enabled state does not pass to its children, so the field and the button are
        // set as well; a disabled button takes the disabled colour from the colour list above.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        postButton.setEnabled(enabled);
    }

    public void showTopDivider() {
        topDivider.setVisibility(VISIBLE);
    }

    public void showBottomDivider() {
        bottomDivider.setVisibility(VISIBLE);
    }

    public void setBackgroundConfiguration(Configuration configuration, String key) {
        CompatibilityManager.viewSetBackground(this, configuration.getDrawable(key));
    }

    public interface OnSubmitListener {
        void onSubmit(Input input, String text);

        void onTextChanged();
    }
}
