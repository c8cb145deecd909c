package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.api.AttributeData;
import com.amazon.avod.ads.api.ElementNode;
import com.amazon.avod.ads.api.ElementNodeData;
import com.amazon.avod.ads.api.TextNodeData;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayDeque;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses any VAST tag and organizes them into a simple Parent/Child relationship defined by a
 * {@link ElementNode} which has child {@link ElementNode} objects and a {@link TextNode}.
 */
public class VastManifestDomParser {

    /**
     * Parses any tag that contains child elements and organizes them as a nested list of {@link ElementNode} objects.
     * Each node element has a {@link TextNode} object that would represent its leaf value. Each node has a list of
     * {@link Attribute} objects that contain its associated attributes.
     *
     * @param parser          Xml parser.
     * @param extensionName   The name of the element being parsed.
     * @return A {@link ElementNode} containing all the nested elements, their text nodes, and attributes.
     * @throws IOException            For IO-related errors during parsing.
     * @throws XmlPullParserException For XML-related errors during parsing.
     */
    @Nonnull
    public static ElementNode parse(@Nonnull final XmlPullParser parser, final String extensionName)
            throws IOException, XmlPullParserException {
        // The parser must be positioned on the start tag of the element to capture. The root node
        // takes its name from that tag.
        Preconditions.checkNotNull(parser, "parser");

        ElementNode rootNode = null;
        ElementNodeData currentElementNodeData = null;
        // The stack holds the open elements. A parent is pushed back beneath its new child, so the
        // child is filled first and the parent resumes afterwards.
        final ArrayDeque<ElementNodeData> stack = new ArrayDeque<>();
        int event;

        // create an element node which is the root of the tree
        final ElementNodeData rootNodeData = new ElementNodeData(parser.getName());
        rootNode = rootNodeData;
        stack.push(rootNodeData);

        while (!stack.isEmpty()) {
            // the item we will be adding all captured elements and its text/attributes into
            currentElementNodeData = stack.pop();

            final ElementNodeData nodeData = currentElementNodeData;
            Preconditions.checkNotNull(parser, "parser");
            Preconditions.checkNotNull(nodeData, "parentNode");
            Preconditions.checkNotNull(stack, "stack");
            // keep looping till we reach the end tag  </Wrapper>, </Extension>, </Extensions>
            while (!ParserUtils.closingTagReached(parser, nodeData.mName)) {
                // add attributes (if any)
                for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
                    // XmlPullParser reports -1 attributes when not on a start tag. So attributes
                    // are only collected while the parser sits on an opening tag.
                    nodeData.mAttributes.add(new AttributeData(parser.getAttributeName(i), parser.getAttributeValue(i)));
                }
                // we have the text, so it has to be for the current parent
                event = parser.next();
                // Text becomes the node's text only when an end tag follows it directly. Text
                // followed by a child start tag is not kept. Whitespace-only text is stored as an
                // empty string.
                if (event == XmlPullParser.TEXT) {
                    final String text = parser.getText().trim();
                    // advance to next tag
                    parser.nextTag();
                    // look if it is indeed an end tag
                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                        final TextNodeData textNodeData = new TextNodeData(text);
                        Preconditions.checkNotNull(textNodeData, "textNode");
                        nodeData.mTextNode = textNodeData;
                    }
                }
                // we have a child, so add it to the list of children
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final ElementNodeData newElementData = new ElementNodeData(parser.getName());
                    nodeData.mChildren.add(newElementData);
                    // push the current parent onto the stack and the newly found child. Then return to the top of the loop so we
                    // can apply them respectively
                    stack.push(nodeData);
                    stack.push(newElementData);
                    break;
                }
            }
            // If the current tag that we have got to is END_TAG, then make sure that it is not "extensionName"
            // and check if we have reached the end. If we are at an END_TAG, then it means we are currently
            // looking at some sibling tag in the same XML. Hence this END_TAG would represent some sibling in the same
            // depth in the XML
            // Check that we have reached the end tag (match the provided name) to add the details. If not then we have processed a nested
            // element already.
            if (parser.getEventType() == XmlPullParser.END_TAG && !extensionName.equals(parser.getName())) {
                // advance to next  tag
                parser.nextTag();
                // look if it is indeed a start tag, because we need to add this element as a sibling of the
                // currentElementNodeData in the list (i.e. a child of the rootNode)
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final ElementNodeData newElementData = new ElementNodeData(parser.getName());
                    // peek does not remove, this is so that we can add the sibling to the visible parent on the stack
                    if (!stack.isEmpty()) {
                        stack.peek().mChildren.add(newElementData);
                    }
                    // push the new data as it may have more children.
                    stack.push(newElementData);
                }
            }
        }

        // The parser is left on the closing tag named by extensionName.
        return rootNode;
    }
}
