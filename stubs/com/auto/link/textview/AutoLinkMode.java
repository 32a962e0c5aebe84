// Stand-in for com.auto.link.textview.AutoLinkMode (part of an auto-link TextView library that is not
// available): the kinds of text AutoLinkTextView turns into links. MODE_CUSTOM matches the texts/regexes
// given with AutoLinkTextView.addCustomText / setCustomRegex.
package com.auto.link.textview;

public enum AutoLinkMode {
    MODE_URL,
    MODE_EMAIL,
    MODE_PHONE,
    MODE_CUSTOM
}
