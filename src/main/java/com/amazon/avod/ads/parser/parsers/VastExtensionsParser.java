/*
 * Reads an Extensions element into an immutable list of VastExtension values, one for each
 * Extension child that passes the loop's tag check. For each one, the tag name and the type and
 * title attributes are read first. A config flag then picks one of two paths: building a DOM
 * subtree with VastManifestDomParser and reading skip and content-type data from it, or stepping
 * through the children with nextTag and keeping only the skip offset, minimum ad length, content
 * type or raw text. On entry the parser must be inside Extensions, and on return it stands at the
 * closing Extensions tag.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.api.Attribute;
import com.amazon.avod.ads.api.ElementNode;
import com.amazon.avod.ads.api.ElementNodeData;
import com.amazon.avod.ads.api.Node;
import com.amazon.avod.ads.api.NodeType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class for parsing the Extensions element
 */
public class VastExtensionsParser {

    /**
     * Parse the {@link VastExtension}.
     * @param parser Parser.
     * @return List of {@link VastExtension}.
     * @throws XmlPullParserException For XML-related errors during parsing.
     * @throws IOException For IO-related errors during parsing.
     */
    @Nonnull
    public static List<VastExtension> parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Collects extensions in document order; an Extensions element with no matching children
        // yields an empty list.
        final ImmutableList.Builder<VastExtension> builder = new ImmutableList.Builder<>();

        while (!ParserUtils.closingTagReached(parser, "Extensions")) {
            if (GeneratedOutlineSupport.outline54(parser, "Extension")) {
                String extensionType = null;
                String extensionTitle = null;

                final VastExtensionType contentMetadataType = VastExtensionType.CONTENT_METADATA;
                final VastExtensionType skippableMetadata = VastExtensionType.SKIPPABLE;

                final NodeType element = NodeType.Element;

                Preconditions.checkNotNull(parser, "parser");

                // Read before any child is parsed, because both paths below move the parser off
                // the Extension start tag, after which getName would report another element.
                final String extensionTagName = parser.getName();
                // add attributes (if any)
                for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
                    final String attrName = parser.getAttributeName(i);
                    final String attrValue = parser.getAttributeValue(i);
                    if ("type".equals(attrName)) {
                        extensionType = attrValue;
                    }
                    if ("title".equals(attrName)) {
                        extensionTitle = attrValue;
                    }
                }

                final VastExtension extension;
                // When the flag is true, the whole Extension subtree is kept as DOM nodes in the
                // result; when false, the parser streams through it and keeps only the fields the
                // recognised types need.
                if (AdsConfig.getInstance().mShouldParseVastExtensionIntoDom.getValue().booleanValue()) {
                    // Consumes the Extension subtree up to its closing tag and returns the root
                    // element with its attributes, child elements and text node.
                    final ElementNode dom = VastManifestDomParser.parse(parser, "Extension");

                    // All three stay null unless one of the two branches below fills them.
                    VastTimeSpan minAdLength = null;
                    VastExtensionSkipOffset skipOffset = null;
                    String contentType = null;

                    // This branch makes two passes over the root's direct children only, so nested
                    // elements are never searched. The first pass reads SkipOffset and the second
                    // reads MinAdLength; if either tag repeats, the later occurrence overwrites
                    // the earlier one.
                    if (skippableMetadata.equals(extensionType)) {

                        Preconditions.checkNotNull(dom, "extension");
                        boolean showTimer = false;
                        // These defaults apply when there is no SkipOffset child or it has no
                        // text, giving a zero offset with the timer off.
                        VastTimeSpan skipOffsetTime = VastTimeSpan.ZERO_TIME_SPAN;

                        final ElementNodeData rootNodeData = (ElementNodeData) dom;
                        for (int index = 0; index < rootNodeData.mChildren.size(); index++) {
                            if (element.equals(rootNodeData.mChildren.get(index).getNodeType())) {
                                final ElementNode elementNode = (ElementNode) rootNodeData.mChildren.get(index);
                                // we have nodes of type <SkipOffset> and <MinAdLength>
                                if ("SkipOffset".equals(elementNode.getName())) {
                                    final List<Attribute> attributes = elementNode.getAttributes();
                                    // add attributes (if any)
                                    for (int j = 0; j < attributes.size(); j++) {
                                        final String attrName = attributes.get(j).getName();
                                        final String attrValue = attributes.get(j).getValue();
                                        if ("showTimer".equals(attrName)) {
                                            // ParserUtils.parseBoolean turns the showTimer value
                                            // into the flag; without that attribute the flag stays
                                            // false.
                                            showTimer = ParserUtils.parseBoolean(attrValue);
                                        }
                                    }
                                    // A SkipOffset without a text node leaves the offset at zero
                                    // rather than parsing anything.
                                    final String skipOffsetText = elementNode.getTextNode() != null
                                            ? elementNode.getTextNode().getValue() : null;
                                    if (skipOffsetText != null) {
                                        skipOffsetTime = VastTimeSpan.parseXmlTime(skipOffsetText);
                                    }
                                }
                            }
                        }

                        // Built even when no SkipOffset child exists, so this branch always yields
                        // a non-null skip offset.
                        skipOffset = new VastExtensionSkipOffset(skipOffsetTime, showTimer);

                        Preconditions.checkNotNull(dom, "extension");
                        // Stays zero when there is no MinAdLength child or it carries no text.
                        VastTimeSpan minAdTimeSpan = VastTimeSpan.ZERO_TIME_SPAN;
                        for (int index = 0; index < rootNodeData.mChildren.size(); index++) {
                            if (element.equals(rootNodeData.mChildren.get(index).getNodeType())) {
                                final ElementNode elementNode = (ElementNode) rootNodeData.mChildren.get(index);
                                // we have nodes of type <SkipOffset> and <MinAdLength>
                                if ("MinAdLength".equals(elementNode.getName())) {
                                    final String minAdTimeSpanText = elementNode.getTextNode() != null
                                            ? elementNode.getTextNode().getValue() : null;
                                    if (minAdTimeSpanText != null) {
                                        minAdTimeSpan = VastTimeSpan.parseXmlTime(minAdTimeSpanText);
                                    }
                                }
                            }
                        }
                        minAdLength = minAdTimeSpan;
                    } else if (contentMetadataType.equals(extensionType)) {
                        // This branch takes the children of the first ContentMetadata element
                        // directly under the root, then the text of the first ContentType element
                        // among them. contentType stays null when either element is missing or
                        // ContentType has no text.
                        contentType = null;

                        Preconditions.checkNotNull(dom, "extension");
                        final List<Node> contentTypeNodes = new ArrayList<>();
                        for (final Node rootNode : ((ElementNodeData) dom).mChildren) {
                            if (element.equals(rootNode.getNodeType())) {
                                final ElementNode elementNode = (ElementNode) rootNode;
                                if ("ContentMetadata".equals(elementNode.getName())) {
                                    contentTypeNodes.addAll(elementNode.getChildren());
                                    // Only the first ContentMetadata child is used; any later ones
                                    // are ignored.
                                    break;
                                }
                            }
                        }

                        // For ContentType tag
                        for (final Node contentTypeNode : contentTypeNodes) {
                            if (element.equals(contentTypeNode.getNodeType())) {
                                final ElementNode elementNode = (ElementNode) contentTypeNode;
                                if ("ContentType".equals(elementNode.getName())) {
                                    contentType = elementNode.getTextNode() != null
                                            ? elementNode.getTextNode().getValue() : null;
                                    break;
                                }
                            }
                        }
                    }

                    // The DOM path stores the root's attributes, children and text node in the
                    // extension and passes null for the plain text argument, since the text is
                    // held in the text node.
                    final ElementNodeData nodeData = (ElementNodeData) dom;
                    extension = new VastExtension(extensionType, null, minAdLength, skipOffset, extensionTitle, extensionTagName,
                            nodeData.mAttributes, nodeData.mChildren, nodeData.mTextNode, contentType);
                } else {
                    // On the streaming path nothing is kept as DOM, and each field stays null
                    // unless its branch sets it.
                    VastExtensionSkipOffset skipOffset = null;
                    VastTimeSpan minAdLength = null;
                    String text = null;
                    String contentType = null;

                    if (skippableMetadata.equals(extensionType)) {
                        boolean showTimer = false;
                        VastTimeSpan skipOffsetTime = VastTimeSpan.ZERO_TIME_SPAN;
                        VastTimeSpan minAdTimeSpanText = VastTimeSpan.ZERO_TIME_SPAN;
                        // only parse this if we have a VastExtensionType of SKIPPABLE
                        skipOffset = new VastExtensionSkipOffset(skipOffsetTime, showTimer);
                        // Advances tag by tag until the closing Extension tag and inspects every
                        // nested start and end tag along the way; a later SkipOffset or
                        // MinAdLength replaces an earlier one.
                        while (!ParserUtils.closingTagReached(parser, "Extension")) {
                            parser.nextTag();
                            final String name = parser.getName();
                            if ("SkipOffset".equals(name)) {
                                Preconditions.checkNotNull(parser, "parser");
                                VastTimeSpan timeSpanXmlTime = VastTimeSpan.ZERO_TIME_SPAN;
                                boolean enableSkipCountdown = false;
                                // Attributes are read before getTextNode moves the parser past the
                                // SkipOffset start tag, while they still belong to that tag.
                                for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
                                    final String attrName = parser.getAttributeName(i);
                                    final String attrValue = parser.getAttributeValue(i);
                                    if (attrName.equals("showTimer")) {
                                        enableSkipCountdown = ParserUtils.parseBoolean(attrValue);
                                    }
                                }

                                final String skipOffsetText = ParserUtils.getTextNode(parser, "SkipOffset");
                                if (skipOffsetText != null) {
                                    timeSpanXmlTime = VastTimeSpan.parseXmlTime(skipOffsetText);
                                }
                                skipOffset = new VastExtensionSkipOffset(timeSpanXmlTime, enableSkipCountdown);
                            }

                            // parse MinAdLength
                            if ("MinAdLength".equals(name)) {
                                final String minAdLengthText = ParserUtils.getTextNode(parser, "MinAdLength");
                                if (minAdLengthText != null) {
                                    minAdTimeSpanText = VastTimeSpan.parseXmlTime(minAdLengthText);
                                }
                            }
                        }
                        // Zero when no MinAdLength element held text.
                        minAdLength = minAdTimeSpanText;
                    } else if (contentMetadataType.equals(extensionType)) {
                        // only parse this if we have a VastExtensionType of CONTENT_METADATA
                        boolean tagReached = false;
                        // The loop exits at the first ContentType, so later children of the
                        // Extension are not read by this branch.
                        while (!tagReached && !ParserUtils.closingTagReached(parser, "Extension")) {
                            parser.nextTag();
                            final String tagName = parser.getName();
                            if ("ContentType".equals(tagName)) {
                                contentType = ParserUtils.getTextNode(parser, "ContentType");
                                tagReached = true;
                            }
                        }
                    } else {
                        // the extension types of custom based extensions are embedded in "text" node
                        text = ParserUtils.getTextNode(parser, "Extension");
                    }
                    // For Custom extensions & types, ignore these child nodes
                    extension = new VastExtension(extensionType, text, minAdLength, skipOffset, extensionTitle, extensionTagName,
                            new ArrayList<>(), new ArrayList<>(), null, contentType);
                }
                // Added in the order the Extension elements appear.
                builder.add(extension);
            }
        }
        return builder.build();
    }
}
