package com.obdalia.gasvisor.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class SensibleEditText extends EditText implements TextWatcher {

    /**
     * Set by afterTextChanged on any edit, including the component's own setText calls; cleared on
     * focus loss.
     */
    private boolean isTextChanged = false;
    /**
     * Whitespace-stripped text captured before the first edit of a focus session; reset to null on
     * focus loss, so each session compares against the value it started with.
     */
    private String originalText = null;
    private OnTextChangedListener onTextChangedListener;
    /**
     * Records whether the field was non-empty after the previous change, because onTextChanged
     * reads it before afterTextChanged updates it for the current one.
     */
    private boolean catSetDelimiter = false;

    public SensibleEditText(Context context) {
        super(context);
    }

    public SensibleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SensibleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SensibleEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the first edit of a session records the baseline.
        if (originalText == null) {
            originalText = getText().toString().replaceAll("\\s", "");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        isTextChanged = true;
        catSetDelimiter = getText().toString().length() > 0 ? true : false;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        String input = text.toString();

        // a delimiter typed into an empty field is dropped
        if (catSetDelimiter == false && text.length() <= 1 && (input.contains(".") || input.contains(","))) {
            // Typing "," into an empty field sets the text to "", which re-enters the watcher with
            // an empty string that matches neither branch.
            updateValue(checkIfStartsWithDelimiter(input));
            // no delimiter yet: insert a dot after the first two characters
        } else if (text.length() >= 2 && lengthAfter > lengthBefore) {
            if (!input.contains(".") && !input.contains(",")) {
                splitAndUpdate(input);
            }
        }

    }


    private String checkIfStartsWithDelimiter(String text) {
        return text.replace(".", "").replace(",", "");
    }

    private void splitAndUpdate(String text) {
        try {
            String firstPart = text.substring(0, 2);
            String lastPart = text.substring(2);
            updateValue(firstPart + "." + lastPart);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void updateValue(String text) {
        // setText fires the watcher callbacks again; the cursor is then moved to the end.
        setText(text);
        setSelection(text.length());
    }

    private String formatText(String result) {
        // "12." becomes "12.00" and "5" becomes "5.00"; only the returned value has a comma turned
        // into a dot, the field keeps it.
        if (result.endsWith(".") || result.endsWith(",")) {
            result += "00";
            setText(result);
        } else if (result.length() <= 2) {
            result += ".00";
            setText(result);
        }
        return result.replace(",", ".");
    }

    public void setOnTextChangedListener(final OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
        // The watcher is attached only when focus is gained, so edits are tracked only after this
        // listener is set.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    addTextChangedListener(SensibleEditText.this);
                } else {
                    if (isTextChanged) {
                        String result = formatText(getText().toString()).replaceAll("\\s", "");
                        // The listener runs only when the formatted value differs from the
                        // session's baseline.
                        if (!originalText.equals(result)) {
                            onTextChangedListener.textChanged(result);
                        }
                    }
                    // Cleared after formatText, because its setText fires afterTextChanged and
                    // sets the flag again.
                    isTextChanged = false;
                    originalText = null;
                }
            }
        });
    }

    public interface OnTextChangedListener {
        void textChanged(String text);
    }
}
