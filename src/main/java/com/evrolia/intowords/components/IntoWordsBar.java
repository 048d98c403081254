package com.evrolia.intowords.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evrolia.intowords.external.data.Word;

import java.util.List;

// SKELETON: replaced by the bar's issue.
public class IntoWordsBar extends LinearLayout {
    public IntoWordsBar(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setMainListener(ToolbarListener listener, boolean keyboard) {}
    public void setCollapseListener(BarCollapseListener listener) {}
    public void clearStates() {}
    public void expandBar() {}
    public void expandBar(boolean expand) {}
    public void setSuggestions(List<Word> words) {}
    public void setPlayButtonState(boolean playing) {}
    public boolean isBarEnabled() { return false; }
    public void enableBar() {}
    public void disableBar() {}
    public void updateUI() {}
}
