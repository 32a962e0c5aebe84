// Stand-in for com.auto.link.textview.AutoLinkOnClickListener (see AutoLinkTextView): told which link
// was clicked, with its mode and the matched text.
package com.auto.link.textview;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
