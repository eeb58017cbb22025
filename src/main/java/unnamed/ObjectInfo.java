/*
 * Builds a snapshot of one page element for callers: its on-page position and size, a numeric
 * kind, and a url, src and text where they apply. The static factory create is the only code that
 * fills the fields. Attribute 12 of the element picks the branch, and the element's own kind is
 * consulted only when that attribute matches neither group. Any url or src is resolved against the
 * page's base last, so every branch can store raw values.
 */
package unnamed;

public final class ObjectInfo
{
    public String url;
    public String src;
    public byte kind;
    public long size;
    public int x;
    public int y;
    public int regionWidth;
    public int regionHeight;
    public String text;
    
    /**
     * A null element yields an instance with zero coordinates, kind 0 and null strings, and the
     * URL resolution at the end is skipped because both links are null.
     */
    static ObjectInfo create(final PageState state, final PageElement element) {
        final ObjectInfo objectInfo = new ObjectInfo();
        if (element != null) {
            final Rect rect = element.getBounds();
            // Coordinates are shifted by the page's scroll values; for example, element.x 10 with
            // scrollBase 5 gives x 15.
            objectInfo.x = element.x + state.scrollBase;
            objectInfo.y = element.y + state.scrollOffset;
            objectInfo.regionWidth = rect.width;
            objectInfo.regionHeight = rect.height;
            final int type;
            // Attribute 12 selects the branch; types 2 and 93 are treated alike as kind 1 and
            // differ only in where the url comes from.
            switch (type = element.intAttribute((short)12)) {
                case 2:
                case 93: {
                    objectInfo.kind = 1;
                    if (type == 2) {
                        objectInfo.url = element.getAttr((short)110);
                    }
                    else {
                        // Attribute 201 is an id that is matched against the ids of the
                        // ControlNodes in the page body, and Integer.MIN_VALUE means no id is
                        // present.
                        final int intAttr = element.intAttribute((short)201);
                        if (intAttr != Integer.MIN_VALUE && state.content.body != null) {
                            // The loop does not stop at the first hit, so if several nodes share
                            // the id, the last one's action becomes the url.
                            for (int i = 0, size = state.content.body.size(); i < size; ++i) {
                                final ControlNode controlNode = (ControlNode)state.content.body.get(i);
                                if (intAttr == controlNode.id) {
                                    objectInfo.url = controlNode.action;
                                }
                            }
                        }
                    }
                    final StringBuffer sb = new StringBuffer();
                    // When sub-items exist, the text joins attribute 155 of each one in array
                    // order, and the element's own attribute 155 is used only when there are none.
                    if (element.subItems != null) {
                        for (int j = 0; j < element.subItems.length; ++j) {
                            sb.append(element.subItems[j].getAttr((short)155));
                        }
                    }
                    else {
                        sb.append(element.getAttr((short)155));
                    }
                    objectInfo.text = sb.toString();
                    break;
                }
                case 83:
                case 48: {
                    // Elements in this group that are not InputElements keep only geometry, with
                    // kind 0.
                    if (element instanceof InputElement) {
                        final InputElement inputElement = (InputElement)element;
                        objectInfo.src = inputElement.src;
                        objectInfo.text = inputElement.content;
                        // Input type 6 gives kind 2, type 0 gives 6 or 4, type 12 gives 4 and type
                        // 1 gives 5; any other type leaves kind 0.
                        if (inputElement.type == 6) {
                            objectInfo.kind = 2;
                        }
                        else if (inputElement.type == 0) {
                            // Lowercasing first makes the check for character code 110 ignore
                            // case.
                            if (inputElement.format != null && inputElement.format.toLowerCase().indexOf(110) >= 0) {
                                objectInfo.kind = 6;
                            }
                            else {
                                objectInfo.kind = 4;
                            }
                        }
                        else if (inputElement.type == 12) {
                            objectInfo.kind = 4;
                        }
                        else if (inputElement.type == 1) {
                            objectInfo.kind = 5;
                        }
                    }
                    break;
                }
                default: {
                    // Only element kind 36 sets fields here; every other kind leaves kind 0 and
                    // the strings null.
                    switch (element.kind) {
                        case 36: {
                            objectInfo.url = element.getAttr((short)110);
                            objectInfo.src = element.getAttr((short)148);
                            NetworkManager.getInstance().getResourceBytes(element.getAttr((short)148));
                            objectInfo.kind = 2;
                            // The size is looked up by the src before it is resolved below, so it
                            // reflects the raw attribute value.
                            objectInfo.size = SessionManager.getCacheSize(objectInfo.src);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // url and src are resolved against the page's base URL last, after every branch has set
        // them.
        if (objectInfo.url != null) {
            objectInfo.url = UrlUtil.resolveUrl(objectInfo.url, PageState.resolveUrl(state));
        }
        if (objectInfo.src != null) {
            objectInfo.src = UrlUtil.resolveUrl(objectInfo.src, PageState.resolveUrl(state));
        }
        return objectInfo;
    }
}
