package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Parsed HTML {@code <form>} element, accumulating {@link InputElement}
 * controls and managing their values for query or multipart encoding.
 */
public final class ControlNode {
  public byte type;

  public int id;

  public String action;

  public byte method;

  public String target;

  public boolean selected;

  public Vector items;

  public String boundary;

  public boolean uploadPending = false;

  /**
   * Creates an empty form with no controls.
   */
  public ControlNode() {
    this.type = 0;
    this.method = 1;
    this.items = new Vector();
  }

  /**
   * Deselects all type-4 controls that share {@code target}'s
   * name and marks {@code target} as checked (= selected), implementing mutual
   * exclusion for radio buttons.
   *
   * @param target the {@link InputElement} that should be selected
   */
  public final void selectItem(InputElement target) {
    // Names are compared case-insensitively. A null target name matches nothing, so only the
    // target changes.
    int n = this.items.size();
    for (int i = 0; i < n; i++) {
      Object obj;
      if (!((obj = this.items.elementAt(i)) instanceof InputElement))
        continue;
      InputElement node;
      if ((node = (InputElement)obj).type != 4)
        continue;
      if (node.name == null || !node.name.equalsIgnoreCase(target.name))
        continue;
      node.checked = false;
    }
    // The target is set last, so it ends up selected even if it was cleared in the loop above.
    target.checked = true;
  }

  /**
   * Refreshes the value of every {@link InputElement} control and restores
   * the selection of every {@link SelectElement} entry.
   */
  public final void refreshItems() {
    int n = this.items.size();
    for (int i = 0; i < n; i++) {
      Object obj;
      if (!((obj = this.items.elementAt(i)) instanceof InputElement)) {
        if (obj instanceof SelectElement) {
          SelectElement h = (SelectElement)obj;
          h.selectedIndex = h.defaultIndex;
          continue;
        }
      } else {
        InputElement e = (InputElement)obj;
        switch (e.type) {
          case 0:
          case 1:
          case 2:
          case 9:
          case 12:
            e.content = e.getAttr((short) 160);
            break;
          case 3:
          case 4:
            // Only selected checkboxes and radios are re-evaluated; unselected ones stay
            // unselected.
            if (e.checked)
              e.checked = "checked".equalsIgnoreCase(e.getAttr((short) 83));
            break;
        }
      }
    }
  }

  /**
   * Serialises all form values into a buffer for transmission as a
   * {@code multipart/form-data} POST body.
   *
   * <p>File upload fields (type 2) are not written here; their upload state
   * is attached to {@code context} instead.
   *
   * @param context the HttpRequest being built; a {@link RequestContext} is stored in
   *     {@code context.upload} for a file upload
   * @param buffer output buffer to write into (created if null)
   * @param uploadField the {@link InputElement} written as the last part
   * @return 1 on success, 3 if the file is empty, 4 if it exceeds 1 MB, 5 if
   *     the path check fails
   */
  public final int writeMultipart(HttpRequest context, ByteArrayOutputStream buffer, InputElement uploadField) {
    if (buffer == null) {
      buffer = new ByteArrayOutputStream();
    }
    // The stored boundary already starts with "--". Each part therefore opens with boundary +
    // CRLF, and the closing line is boundary + "--\r\n". The random part is 24 characters long.
    this.boundary = new StringBuffer().append("--").append(MiscUtils.createRandomString(24, true)).toString();
    String boundary = this.boundary;
    int n = this.items.size();
    for (int i = 0; i < n; i++) {
      Object obj;
      if (!((obj = this.items.elementAt(i)) instanceof InputElement)) {
        if (!(obj instanceof SelectElement)) {
          continue;
        }
        SelectElement group = (SelectElement)obj;
        if (group.name == null) {
          continue;
        }
        if (!group.multiple) {
          // In a single-choice group, only the child at index kind is sent.
          OptionElement option = (OptionElement)group.children.elementAt(group.selectedIndex);
          String value = ControlNode.getFormValue(option);
          this.writePart(buffer, group.name, value, boundary);
          continue;
        }
        int m = group.children.size();
        for (int j = 0; j < m; j++) {
          Object obj2;
          if (!((obj2 = group.children.elementAt(j)) instanceof OptionElement)) continue;
          OptionElement option = (OptionElement)obj2;
          if (!option.selected) {
            continue;
          }
          String value = ControlNode.getFormValue(option);
          this.writePart(buffer, group.name, value, boundary);
        }
        continue;
      }
      InputElement e;
      // Controls without a name are skipped, file fields included.
      if ((e = (InputElement)this.items.elementAt(i)).name == null) continue;
      switch (e.type) {
        case 2:
          int result;
          // The value is passed both as the path and as the source of the file name. Any result
          // other than 1 ends the method at once, including 4, where the upload context is still
          // attached. Controls after this one and the closing boundary are then never written.
          if ((result = ControlNode.prepareUpload(context, e.name, e.content, e.content, boundary)) != 1) {
            return result;
          }
          continue;
        case 0: case 1: case 9: case 12:
          this.writePart(buffer, e.name, e.content, boundary);
          break;
        case 3:
        case 4:
          // A checkbox or radio is written only while it is checked (selected).
          if (!e.checked) continue;
          this.writePart(buffer, e.name, e.content, boundary);
          break;
      }
    }
    if (uploadField.name != null) {
      if (uploadField.content == null) {
        // Null content becomes "", so the part body is never the text "null".
        uploadField.content = "";
      }
      this.writePart(buffer, uploadField.name, uploadField.content, boundary);
    }
    ControlNode.writeString(buffer, new StringBuffer().append(boundary).append("--\r\n").toString());
    return 1;
  }

  /**
   * Writes the bytes of {@code text} into {@code stream}.
   * @param stream  output stream to write into
   * @param text  the text to write
   */
  private static void writeString(ByteArrayOutputStream stream, String text) {
    byte[] bytes = MiscUtils.toUtf8Bytes(text);
    stream.write(bytes, 0, bytes.length);
  }

  /**
   * Writes a single form field (name + value) as a multipart/form-data part
   * with a standard {@code Content-Disposition} header.
   * @param stream  output stream to write into
   * @param name  field name (the {@code name} attribute value)
   * @param value  field value string
   * @param boundary  multipart boundary string to use as part separator
   */
  private void writePart(ByteArrayOutputStream stream, String name, String value, String boundary) {
    StringBuffer part = new StringBuffer();
    part.append(new StringBuffer().append(boundary).append("\r\n").toString());
    part.append("Content-Disposition: form-data; name=\"");
    part.append(name);
    part.append("\"\r\n\r\n");
    part.append(value);
    part.append("\r\n");
    ControlNode.writeString(stream, part.toString());
  }

  /**
   * Checks a file for upload and stores a {@link RequestContext} describing it
   * on {@code request}.
   *
   * <p>If the file cannot be opened and its path contains non-ASCII
   * characters, 5 is returned.  Files larger than 1 MB are flagged but the
   * {@link RequestContext} is still attached.
   *
   * @param request the HttpRequest to attach the upload {@link RequestContext}
   * @param fieldName the form field name
   * @param filePath path to the local file
   * @param fileName path whose last segment is used as the file name
   * @param boundary multipart boundary string
   * @return 1=OK, 3=empty file, 4=file too large (attached anyway), 5=path contains
   *     non-ASCII characters
   */
  private static int prepareUpload(HttpRequest request, String fieldName, String filePath, String fileName, String boundary) {
    // A null or empty path returns 1 with no context, so the form is submitted without a file.
    if (filePath != null && filePath.length() > 0) {
      int rc = 1;
      long size = 0L;
      int fd = 0;
      if (!AppConfig.checkFileConnection()) {
        if (fieldName == null)
          fieldName = "";
        if (fileName == null)
          fileName = "";
      } else {
        if ((fd = FileUtil.openFileWithMode(filePath, "", 1)) == -1) {
          char[] chars = filePath.toCharArray();
          for (int i = 0; i < chars.length; i++) {
            if (chars[i] < -127 || chars[i] > '\u007F') {
              return 5;
            }
          }
        }
        // 1048576 is 1024 * 1024 bytes (1 MB). An oversized file gets rc 4, but it still falls
        // through and gets its context attached below.
        if ((size = FileUtil.getFileSize(fd)) > 1048576L) {
          rc = 4;
        }
      }
      // If file connections are unavailable, size stays 0, so that path always ends here with 3
      // and no context is attached; an empty file opened here is closed again.
      if (size <= 0L) {
        FileUtil.closeHandle(fd);
        return 3;
      }
      int slashPos;
      // The last path segment becomes the file name and also picks the MIME type, e.g.
      // "a/b/photo.jpg" gives "photo.jpg".
      if ((slashPos = fileName.lastIndexOf('/')) >= 0) {
        fileName = fileName.substring(slashPos + 1);
      }
      RequestContext ctx = new RequestContext();
      ctx.boundary = boundary;
      ctx.mimeType = MiscUtils.getMimeType(MiscUtils.getFileTypeCode(fileName));
      ctx.fileName = fileName;
      ctx.fieldName = fieldName;
      ctx.status = 0;
      ctx.fileSize = (int) size;
      ctx.reserved = 0;
      ctx.filePath = filePath;
      ctx.fileHandle = fd;
      request.upload = ctx;
      return rc;
    }
    return 1;
  }

  /**
   * Builds a URL-encoded query string from all attached form controls,
   * appending the submit element's own name/value pair if it has one.
   *
   * @param submitElement the button or submit that triggered the request
   * @param charset character encoding name (e.g. {@code "utf-8"}), or
   *     {@code null} for default encoding
   * @return the encoded query string, with a trailing {@code '&'} stripped
   */
  public final String buildQuery(InputElement submitElement, String charset) {
    int n = this.items.size();
    StringBuffer buf = new StringBuffer();
    // Strips the 8-character "charset=" prefix, so "charset= utf-8" becomes "utf-8".
    if (charset != null && charset.startsWith("charset=")) {
      charset = charset.substring(8, charset.length()).trim();
    }
    // The boolean flag is used for select values, type 12 and the submit pair. Types 0, 1, 9, 3
    // and 4 pass the charset name to UrlUtil.encode instead.
    boolean utf8 = "utf-8".equalsIgnoreCase(charset);
    for (int i = 0; i < n; i++) {
      Object obj;
      if (!((obj = this.items.elementAt(i)) instanceof InputElement)) {
        if (!(obj instanceof SelectElement)) {
          continue;
        }
        SelectElement group = (SelectElement)obj;
        // A select without a name is not sent, as in writeMultipart.
        if (group.name == null) {
          continue;
        }
        if (!group.multiple) {
          OptionElement option = (OptionElement)group.children.elementAt(group.selectedIndex);
          String value = ControlNode.getFormValue(option);
          // Names are appended as they are; only values go through UrlUtil.encode.
          buf.append(group.name).append("=").append(UrlUtil.encode(value, utf8)).append("&");
          continue;
        }
        int m = group.children.size();
        for (int j = 0; j < m; j++) {
          Object obj2;
          if (!((obj2 = group.children.elementAt(j)) instanceof OptionElement)) continue;
          OptionElement option = (OptionElement)obj2;
          if (!option.selected) {
            continue;
          }
          String value = ControlNode.getFormValue(option);
          buf.append(group.name).append("=").append(UrlUtil.encode(value, utf8)).append("&");
        }
        continue;
      }
      InputElement e;
      // Controls without a name are not sent.
      if ((e = (InputElement)obj).name == null) continue;
      switch (e.type) {
        case 0: case 1: case 9:
          buf.append(e.name).append("=").append(UrlUtil.encode(e.content, charset)).append("&");
          break;
        case 3:
        case 4:
          if (e.checked) {
            buf.append(e.name).append("=").append(UrlUtil.encode(e.content, charset)).append("&");
          }
          break;
        case 12:
          buf.append(e.name).append("=").append(UrlUtil.encode(e.content, utf8)).append("&");
          break;
        default:
          break;
      }
    }
    // Only a type-7 element with both a name and a value adds its own pair. That pair is appended
    // without a trailing '&'.
    switch (submitElement.type) {
      case 7:
        if (submitElement.content == null || submitElement.name == null) break;
        buf.append(submitElement.name).append("=").append(UrlUtil.encode(submitElement.content, utf8));
        break;
    }
    String query;
    // Removes one trailing '&'. A form that contributes nothing yields "".
    if (buf.toString().endsWith("&")) {
      query = buf.toString().substring(0, buf.length() - 1);
    } else {
      query = buf.toString();
    }
    return query;
  }

  /**
   * Returns the value string for an {@link OptionElement}: its explicit value
   * attribute if present, else its display text.
   *
   * @param option the option element; may be null
   * @return the value string, or empty string if null
   */
  public static String getFormValue(OptionElement option) {
    String value = "";
    if (option == null) {
      return value;
    }
    // A value attribute wins even if it is empty; the display text is used only when it is null.
    if (option.value != null) {
      value = option.value;
    } else {
      value = option.text;
    }
    return value;
  }
}
