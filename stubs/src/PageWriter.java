// Part of the stand-in for the transcoding proxy (see StandIn.java): turns a small HTML subset into
// the laid-out page document that the browser's BinaryDocumentParser reads.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays the page out top to bottom for the screen width, font height and character widths of the
 * request and writes it in the page format: six unread bytes, the document header (kind 33: box,
 * encoding flag 14, title 155), then one element per text run (kind 1), link run (kind 49: 110
 * href, 155 text), image (kind 36: 148 src, 110 href inside a link), form (kind 2: 12 = 33 first,
 * 110 action, 125 method, 201 form id; before its members), input (kind 3: 12 = 48, 157 type,
 * 127 name, 160 value, 83 "checked", 102 "disabled", 201 form id), select (kind 22: 12 = 72, 127
 * name, 201 form id, 102 "disabled", then per option 12 = 64, 155 value, 182 label, 144 "selected")
 * and text area (kind 30: 12 = 83, 127 name, 160 text, 201 form id). Each element is kind,
 * length, x, y, width, height (varints), attributes. Understood: title, text, br, p/div/h1-h6/li/tr
 * (line breaks), a, img, meta (security notice), form, input (text, password, hidden, submit,
 * checkbox, radio, file), select/option, textarea.
 */
final class PageWriter {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
    private static final Pattern OPTION = Pattern.compile("(?is)<option([^>]*)>([^<]*)");
    private static final int MARGIN = 2;

    /** One element: kind, box, attribute bytes. */
    private static final class Element {
        final int kind;
        int x, y, w, h;
        final ByteArrayOutputStream attrs = new ByteArrayOutputStream();

        Element(int kind, int w, int h) {
            this.kind = kind;
            this.w = w;
            this.h = h;
        }

        /** A one-byte attribute (12, 14) or a length-coded number below 255 (201). */
        Element number(int tag, int value) {
            attrs.write(tag);
            attrs.write(value);
            return this;
        }

        Element text(int tag, String s) {
            return bytes(tag, s.getBytes(StandardCharsets.UTF_8));
        }

        Element bytes(int tag, byte[] b) {
            attrs.write(tag);
            length(attrs, b.length);
            attrs.write(b, 0, b.length);
            return this;
        }
    }

    private final StandIn standIn;
    private final String pageUrl;
    private final int width, font;
    private final byte[] charWidths;
    private final List<Element> elements = new ArrayList<>();
    /** Absolute addresses of the images, in page order. */
    final List<String> images = new ArrayList<>();
    /**
     * The page's security notice, from {@code <meta name="security-notice" content="text"
     * data-code="n" data-href="detail address">} (the address made absolute); null when it has none.
     */
    Map<String, String> notice;
    private String title = "";
    private int x = MARGIN, y, lineHeight;
    private boolean space;
    private Element run;
    private StringBuilder runText;
    private String runHref, href;
    private Element form;
    private int formCount;

    PageWriter(StandIn standIn, String pageUrl, int width, int fontHeight, byte[] charWidths) {
        this.standIn = standIn;
        this.pageUrl = pageUrl;
        this.width = width;
        this.font = fontHeight;
        this.charWidths = charWidths != null ? charWidths : new byte[0];
    }

    void write(String html) {
        String lower = html.toLowerCase(Locale.ROOT);
        int i = 0;
        while (i < html.length()) {
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i);
                i = end < 0 ? html.length() : end + 3;
            } else if (html.charAt(i) == '<') {
                int end = html.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                i = tag(html.substring(i + 1, end), html, lower, end + 1);
            } else {
                int end = html.indexOf('<', i);
                end = end < 0 ? html.length() : end;
                text(decode(html.substring(i, end)));
                i = end;
            }
        }
        endForm();
    }

    /** Handles one tag; returns where the scan goes on (after the content of title, select, ...). */
    private int tag(String tag, String html, String lower, int at) {
        boolean closing = tag.startsWith("/");
        String name = tag.substring(closing ? 1 : 0).trim().split("[\\s/]", 2)[0].toLowerCase(Locale.ROOT);
        Map<String, String> a = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag.substring(Math.min(tag.length(), name.length() + 1)));
        while (m.find()) {
            String v = m.group(2) == null ? "" : m.group(2).replaceAll("^[\"']|[\"']$", "");
            a.put(m.group(1).toLowerCase(Locale.ROOT), decode(v));
        }
        if (!closing && name.matches("title|select|textarea|script|style")) {
            int end = lower.indexOf("</" + name, at);
            end = end < 0 ? html.length() : end;
            String inner = html.substring(at, end);
            if (name.equals("title")) {
                title = decode(inner).trim().replaceAll("\\s+", " ");
            } else if (name.equals("select")) {
                select(a, inner);
            } else if (name.equals("textarea")) {
                textArea(a, decode(inner.replaceFirst("^\r?\n", "")));
            }
            int close = html.indexOf('>', end);
            return close < 0 ? html.length() : close + 1;
        }
        if (name.equals("br")) {
            newline(true);
        } else if (name.matches("p|div|h[1-6]|li|ul|ol|tr|table|hr")) {
            block();
        } else if (name.equals("a")) {
            href = closing || !a.containsKey("href") ? null : absolute(a.get("href"));
        } else if (name.equals("img") && !closing) {
            image(a);
        } else if (name.equals("form")) {
            endForm();
            form = closing ? null : form(a);
        } else if (name.equals("input") && !closing) {
            input(a);
        } else if (name.equals("meta") && "security-notice".equals(a.get("name"))) {
            notice = a;
            notice.computeIfPresent("data-href", (k, v) -> absolute(v));
        }
        return at;
    }

    private void text(String s) {
        space |= s.length() > 0 && Character.isWhitespace(s.charAt(0));
        for (String word : s.trim().split("\\s+")) {
            if (word.length() > 0) {
                word(word);
                space = true;
            }
        }
        if (s.trim().length() > 0) {
            space = Character.isWhitespace(s.charAt(s.length() - 1));
        }
    }

    /** Adds a word to the current text or link run, starting a new line when it does not fit. */
    private void word(String word) {
        int gap = space && x > MARGIN ? measure(" ") : 0;
        int w = measure(word);
        if (x + gap + w > width - MARGIN && x > MARGIN) {
            newline(false);
            gap = 0;
        }
        if (run != null && Objects.equals(runHref, href)) {
            runText.append(gap > 0 ? " " : "").append(word);
            run.w += gap + w;
        } else {
            flushRun();
            run = place(new Element(href == null ? 1 : 49, w, font), x + gap);
            runText = new StringBuilder(word);
            runHref = href;
        }
        x += gap + w;
        space = false;
    }

    private void flushRun() {
        if (run != null) {
            if (runHref != null) {
                run.text(110, runHref);
            }
            run.text(155, runText.toString());
            elements.add(run);
            run = null;
        }
    }

    private Element place(Element e, int at) {
        e.x = at;
        e.y = y;
        lineHeight = Math.max(lineHeight, e.h);
        return e;
    }

    /** Places a box (image, field, button) on the line, or on the next one when it does not fit. */
    private void box(Element e) {
        flushRun();
        e.w = Math.min(e.w, width - 2 * MARGIN);
        int gap = x > MARGIN ? measure(" ") : 0;
        if (x + gap + e.w > width - MARGIN && x > MARGIN) {
            newline(false);
            gap = 0;
        }
        elements.add(place(e, x + gap));
        x += gap + e.w;
        space = false;
    }

    private void newline(boolean always) {
        flushRun();
        if (always || x > MARGIN) {
            y += Math.max(lineHeight, font) + 2;
        }
        x = MARGIN;
        lineHeight = 0;
        space = false;
    }

    private void block() {
        if (x > MARGIN) {
            newline(false);
        }
    }

    private void image(Map<String, String> a) {
        String src = absolute(a.getOrDefault("src", ""));
        int[] size = pngSize(standIn.fileFor(StandIn.pathOf(src)));
        int w = number(a.get("width"), size[0]);
        int h = number(a.get("height"), size[1]);
        int room = width - 2 * MARGIN;
        if (w > room) {
            h = h * room / w;
            w = room;
        }
        Element e = new Element(36, w, h).text(148, src);
        if (href != null) {
            e.text(110, href);
        }
        box(e);
        images.add(src);
    }

    /** Width and height from a PNG header; 16 x 16 when the file is not a PNG. */
    private static int[] pngSize(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(16);
            return new int[] {in.readInt(), in.readInt()};
        } catch (IOException | NullPointerException e) {
            return new int[] {16, 16};
        }
    }

    private Element form(Map<String, String> a) {
        Element e = new Element(2, width, 0).number(12, 33).text(110, absolute(a.getOrDefault("action", "")))
                .text(125, a.getOrDefault("method", "get").toLowerCase(Locale.ROOT)).number(201, ++formCount);
        elements.add(place(e, 0));
        return e;
    }

    /** Ends the line and gives the open form (if any) the height of its members. */
    private void endForm() {
        block();
        if (form != null) {
            form.h = y - form.y;
            form = null;
        }
    }

    private Element member(Element e, String name) {
        if (name != null) {
            e.text(127, name);
        }
        return form != null ? e.number(201, formCount) : e;
    }

    private void input(Map<String, String> a) {
        String type = a.getOrDefault("type", "text").toLowerCase(Locale.ROOT);
        int code = type.equals("password") ? 1 : type.equals("file") ? 2 : type.equals("checkbox") ? 3
                : type.equals("radio") ? 4 : type.equals("submit") ? 7 : type.equals("hidden") ? 9 : 0;
        String value = a.get("value");
        int w = font + 6;
        if (code == 7) {
            value = value != null ? value : "Submit";
            w = measure(value) + 12;
        } else if (code == 3 || code == 4) {
            value = value != null ? value : "on";
            w = font;
        } else if (code != 9) {
            w = measure("n") * number(a.get("size"), 16) + 6;
        }
        Element e = member(new Element(3, w, code == 3 || code == 4 ? font : font + 6)
                .number(12, 48).bytes(157, new byte[] {(byte) code}), a.get("name"));
        e.text(160, value != null ? value : "");
        if (a.containsKey("checked")) {
            e.text(83, "checked");
        }
        disabled(e, a);
        if (code == 9) {
            flushRun();
            e.w = e.h = 0;
            elements.add(place(e, x));
        } else {
            box(e);
        }
    }

    private void select(Map<String, String> a, String inner) {
        Element e = member(new Element(22, 0, font + 6).number(12, 72), a.get("name"));
        disabled(e, a);
        Matcher m = OPTION.matcher(inner);
        while (m.find()) {
            String text = decode(m.group(2)).trim();
            Matcher o = ATTRIBUTE.matcher(m.group(1));
            String value = text;
            boolean selected = false;
            while (o.find()) {
                String v = o.group(2) == null ? "" : o.group(2).replaceAll("^[\"']|[\"']$", "");
                value = o.group(1).equalsIgnoreCase("value") ? decode(v) : value;
                selected |= o.group(1).equalsIgnoreCase("selected");
            }
            e.number(12, 64).text(155, value).text(182, text);
            if (selected) {
                e.text(144, "selected");
            }
            e.w = Math.max(e.w, measure(text) + font + 8);
        }
        box(e);
    }

    /** A disabled control carries attribute 102 "disabled". */
    private static void disabled(Element e, Map<String, String> a) {
        if (a.containsKey("disabled")) {
            e.text(102, "disabled");
        }
    }

    private void textArea(Map<String, String> a, String text) {
        block();
        box(member(new Element(30, width, number(a.get("rows"), 3) * (font + 2) + 4).number(12, 83), a.get("name"))
                .text(160, text));
        block();
    }

    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[6], 0, 6);
        String head = title.length() > 60 ? title.substring(0, 60) : title;
        // The header's length counts one byte more than its body.
        write(out, new Element(33, width, y).number(14, 1).text(155, head), 1);
        for (Element e : elements) {
            write(out, e, 0);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Element e, int extra) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        varint(body, e.x);
        varint(body, e.y);
        varint(body, e.w);
        varint(body, e.h);
        body.write(e.attrs.toByteArray(), 0, e.attrs.size());
        out.write(e.kind);
        length(out, body.size() + extra);
        out.write(body.toByteArray(), 0, body.size());
    }

    /** 7 bits a byte, most significant first; the high bit is set on every byte but the last. */
    private static void varint(ByteArrayOutputStream out, int v) {
        for (int shift = 28; shift > 0; shift -= 7) {
            if (v >>> shift != 0) {
                out.write(0x80 | v >>> shift & 127);
            }
        }
        out.write(v & 127);
    }

    /** One byte below 255, else 0xFF and four bytes. */
    private static void length(ByteArrayOutputStream out, int n) {
        if (n < 255) {
            out.write(n);
        } else {
            out.write(255);
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write(n >>> shift);
            }
        }
    }

    private int measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) - 32;
            w += c >= 0 && c < charWidths.length ? charWidths[c] & 255 : font / 2;
        }
        return w;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** An address made absolute against the page's place on the stand-in. */
    private String absolute(String ref) {
        if (ref.trim().length() == 0) {
            return pageUrl;
        }
        try {
            return URI.create(pageUrl).resolve(ref.trim()).toString();
        } catch (IllegalArgumentException e) {
            return ref;
        }
    }

    private static String decode(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int end = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
            String entity = end > i && end - i < 10 ? s.substring(i + 1, end) : null;
            String c = entity == null ? null : entity.equals("amp") ? "&" : entity.equals("lt") ? "<"
                    : entity.equals("gt") ? ">" : entity.equals("quot") ? "\"" : entity.equals("nbsp") ? "\u00a0"
                    : entity.matches("#\\d+") ? String.valueOf((char) Integer.parseInt(entity.substring(1))) : null;
            out.append(c != null ? c : String.valueOf(s.charAt(i)));
            i = c != null ? end : i;
        }
        return out.toString();
    }
}
