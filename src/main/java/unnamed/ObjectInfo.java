package unnamed;

public final class ObjectInfo
{
    public String name;
    public String key;
    public byte kind;
    public long hash;
    public int x;
    public int y;
    public int w;
    public int h;
    public String text;
    
    /**
     * With a null message, an empty ObjectInfo is returned with kind 0 and all strings null.
     */
    static ObjectInfo create(final TextEditor textEditor, final BaseMessage baseMessage) {
        final ObjectInfo objectInfo = new ObjectInfo();
        if (baseMessage != null) {
            final Rect rect = baseMessage.getRect();
            objectInfo.x = baseMessage.left + textEditor.scrollBase;
            objectInfo.y = baseMessage.top + textEditor.scrollOffset;
            objectInfo.w = rect.width;
            objectInfo.h = rect.height;
            final int type;
            // Attribute 12 selects the branch; types 2 and 93 are treated alike as kind 1 and
            // differ only in where the name comes from.
            switch (type = baseMessage.getIntAttr((short)12)) {
                case 2:
                case 93: {
                    objectInfo.kind = 1;
                    if (type == 2) {
                        objectInfo.name = baseMessage.getAttr((short)110);
                    }
                    else {
                        final int intAttr = baseMessage.getIntAttr((short)201);
                        if (intAttr != Integer.MIN_VALUE && textEditor.content.elements != null) {
                            // The loop does not stop at the first match, so when several controls
                            // share the id, the last one's value wins.
                            for (int i = 0, size = textEditor.content.elements.size(); i < size; ++i) {
                                final ControlNode controlNode = (ControlNode)textEditor.content.elements.get(i);
                                if (intAttr == controlNode.id) {
                                    objectInfo.name = controlNode.value;
                                }
                            }
                        }
                    }
                    final StringBuffer sb = new StringBuffer();
                    // Text is the concatenation of attribute 155 from every sub-item when they
                    // exist, otherwise from the message itself; StringBuffer.append writes "null"
                    // for a missing value.
                    if (baseMessage.subItems != null) {
                        for (int j = 0; j < baseMessage.subItems.length; ++j) {
                            sb.append(baseMessage.subItems[j].getAttr((short)155));
                        }
                    }
                    else {
                        sb.append(baseMessage.getAttr((short)155));
                    }
                    objectInfo.text = sb.toString();
                    break;
                }
                case 83:
                case 48: {
                    if (baseMessage instanceof InputElement) {
                        final InputElement inputElement = (InputElement)baseMessage;
                        objectInfo.key = inputElement.keyName;
                        objectInfo.text = inputElement.label;
                        if (inputElement.inputType == 6) {
                            objectInfo.kind = 2;
                        }
                        else if (inputElement.inputType == 0) {
                            // The hint is searched for char code 110, which decides between kind 6
                            // and kind 4. Input types not listed leave kind at 0.
                            if (inputElement.hintText != null && inputElement.hintText.toLowerCase().indexOf(110) >= 0) {
                                objectInfo.kind = 6;
                            }
                            else {
                                objectInfo.kind = 4;
                            }
                        }
                        else if (inputElement.inputType == 12) {
                            objectInfo.kind = 4;
                        }
                        else if (inputElement.inputType == 1) {
                            objectInfo.kind = 5;
                        }
                    }
                    break;
                }
                default: {
                    switch (baseMessage.tag) {
                        case 36: {
                            objectInfo.name = baseMessage.getAttr((short)110);
                            objectInfo.key = baseMessage.getAttr((short)148);
                            // Requests the resource for attribute 148 while building the info; the
                            // returned bytes are not kept here.
                            NetworkManager.getInstance().getResourceBytes(baseMessage.getAttr((short)148));
                            objectInfo.kind = 2;
                            // The hash is computed from the key before it is resolved below, so it
                            // reflects the raw attribute value.
                            objectInfo.hash = SessionManager.computeHash(objectInfo.key);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Name and key are resolved against the editor's encoding last, after every branch has set
        // them.
        if (objectInfo.name != null) {
            objectInfo.name = UrlUtil.resolve(objectInfo.name, textEditor.encoding);
        }
        if (objectInfo.key != null) {
            objectInfo.key = UrlUtil.resolve(objectInfo.key, textEditor.encoding);
        }
        return objectInfo;
    }
}
