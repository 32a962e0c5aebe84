// Stand-in for the small HTML text builder library that news/WeatherNewsDialog uses. It builds an HTML
// string out of plain text, coloured <font> spans and bold sections; toString() returns the HTML (any tag
// still open is closed), ready for Html.fromHtml(...).
package com.htmlbuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();

    /** Opens a {@code <font>} span; set its colour and text, then {@link Font#close()} it. */
    public Font font() {
        return new Font(this);
    }

    /** Appends plain text (HTML-escaped). */
    public HtmlBuilder text(String text) {
        html.append(escape(text));
        return this;
    }

    /** Opens a bold section that lasts until the end of the text. */
    public HtmlBuilder bold() {
        html.append("<b>");
        openTags.push("b");
        return this;
    }

    /** The HTML built so far, with every still-open tag closed. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(html);
        Iterator<String> it = openTags.iterator();
        while (it.hasNext()) {
            out.append("</").append(it.next()).append('>');
        }
        return out.toString();
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A coloured {@code <font>} span; written into its builder when closed. */
    public static class Font {
        private final HtmlBuilder parent;
        private final StringBuilder content = new StringBuilder();
        private Integer color;
        private boolean closed;

        Font(HtmlBuilder parent) {
            this.parent = parent;
        }

        /** Text colour as an ARGB int (the alpha is ignored by HTML). */
        public Font color(int color) {
            this.color = color;
            return this;
        }

        /** Appends text (HTML-escaped) inside the span. */
        public Font text(String text) {
            content.append(escape(text));
            return this;
        }

        /** Writes the span into the builder and returns the builder. */
        public HtmlBuilder close() {
            if (!closed) {
                closed = true;
                parent.html.append("<font");
                if (color != null) {
                    parent.html.append(" color=\"").append(String.format("#%06X", color & 0xFFFFFF)).append('"');
                }
                parent.html.append('>').append(content).append("</font>");
            }
            return parent;
        }
    }
}
