/*
 * Helpers that query and check the ElementNode trees built from VAST XML. They find a named child,
 * read non-empty text, validate attributes against expected values and names, and render a node
 * tree as a debug string for error messages.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.api.Attribute;
import com.amazon.avod.ads.api.ElementNode;
import com.amazon.avod.ads.api.Node;
import com.amazon.avod.ads.api.NodeType;
import com.amazon.avod.ads.api.TextNode;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods for parsing IVA VAST element nodes.
 *
 */
public class IVAParserUtils
{
    /**
     * Returns the first child whose name matches, scanning in list order; a null list or no match
     * yields null, and later duplicates are never reached.
     */
    @Nullable
    public static ElementNode getElementNode(final List<Node> nodes, final String childName)
    {
        if (nodes == null)
        {
            return null;
        }

        for (int i = 0; i < nodes.size(); i++)
        {
            final ElementNode potentialChild = (ElementNode) nodes.get(i);

            if (NodeType.Element.equals(potentialChild.getNodeType())
                    && !potentialChild.getName().isEmpty()
                    && potentialChild.getName().equals(childName))
            {
                return potentialChild;
            }
        }

        return null;
    }

    @Nullable
    public static String getValue(@Nullable final ElementNode node)
    {
        // Yields null for a missing node, missing text or empty text, so callers get either a
        // non-empty string or null.
        if (node != null && node.getTextNode() != null && isValidTextNode(node.getTextNode()))
        {
            return node.getTextNode().getValue();
        }
        return null;
    }

    /**
     * Checks a list of Attributes against a map of expected values and a list of expected required attribute names.
     */
    @Nonnull
    public static Boolean isValidAttributes(@Nullable final List<Attribute> attributes,
            @Nonnull final Map<String, String> expectedValueMap,
            @Nonnull final List<String> expectedAttributeNames)
    {
        if (attributes == null)
        {
            return false;
        }

        // Counts attributes that satisfy a rule; the result is true only when the count equals the
        // number of expected entries. Example: with the map {type=text/html, apiFramework=SIMID}
        // and no names, attributes type=text/html, apiFramework=SIMID and width=10 give 2 matches
        // against a target of 2, so the result is true; apiFramework=VPAID instead gives 1, so
        // false. Attributes matching no rule are ignored.
        int validMatchCount = 0;
        for (int i = 0; i < attributes.size(); i++)
        {
            final Attribute attribute = attributes.get(i);

            if (expectedValueMap.containsKey(attribute.getName()))
            {
                final String expectedValue = expectedValueMap.get(attribute.getName());
                if (attribute.getValue().equals(expectedValue))
                {
                    validMatchCount++;
                }
            }
            else if (expectedAttributeNames.contains(attribute.getName()) && !attribute.getValue().isEmpty())
            {
                validMatchCount++;
            }
        }

        return validMatchCount == expectedValueMap.size() + expectedAttributeNames.size();
    }

    /**
     * Checks for a non-null text node with a non-empty value.
     *
     */
    public static Boolean isValidTextNode(final TextNode textNode)
    {
        // Whitespace-only values count as valid because only emptiness is tested.
        return textNode != null && !textNode.getValue().isEmpty();
    }

    /**
     * Turn an ElementNode into a debug string.
     */
    public static String stringifyElementNode(@Nonnull final ElementNode node)
    {
        // Output has the form <name k=v>children text<name/>, with children rendered recursively
        // before the text. For example, a node Foo with attribute x=1 and text t becomes <Foo
        // x=1>t<Foo/>.
        final StringBuilder result = new StringBuilder();
        result.append("<").append(node.getName());

        for (int i = 0; i < node.getAttributes().size(); i++)
        {
            Attribute attribute = node.getAttributes().get(i);
            result.append(" ").append(attribute.getName()).append("=").append(attribute.getValue());
        }

        result.append(">");

        if (node.getChildren() != null)
        {
            for (int i = 0; i < node.getChildren().size(); i++)
            {
                result.append(IVAParserUtils.stringifyElementNode((ElementNode) node.getChildren().get(i)));
            }
        }

        if (node.getTextNode() != null && !node.getTextNode().getValue().isEmpty())
        {
            result.append(node.getTextNode().getValue());
        }

        return result.append("<").append(node.getName()).append("/>").toString();
    }
}
