/*
 * Turns a raw Extension content string into an IVAVastExtension. It builds an ActionableAd node
 * tree with a namespace-aware pull parser and VastManifestDomParser. It then checks that the root
 * has a non-empty version attribute and at least one child before handing it to
 * IVAVastActionableAdParser. Failures found here are reported as IVAVastException with a null
 * error URL.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.ads.api.ElementNode;
import com.amazon.avod.ads.api.ElementNodeData;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Special parser for linear flow VAST extensions. It needs to turn the entire string into a DOM
 * tree before parsing the IVA2.0 schema.
 */
public class IVALinearExtensionParser
{
    /**
     * Required attribute names for an ActionableAd, shared with IVAVastExtensionsParser so both
     * entry paths apply the same check.
     */
    public static final List<String> EXPECTED_ATTRIBUTE_NAMES = Collections.singletonList("version");

    public static IVAVastExtension parse(@Nullable final String xmlString) throws IVAVastException
    {
        if ((xmlString == null) || (xmlString.isEmpty()))
        {
            throw new IVAVastException(IVAErrorCode.NO_ACTIONABLE_AD,
                    "NO_ACTIONABLE_AD", "No <ActionableAd> XML tag found in Extension content string", null);
        }

        final ElementNode actionableAdNode;
        try
        {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlString));
            // Needed because a fresh parser begins on START_DOCUMENT, not on the root tag.
            parser.next(); // move to first element

            actionableAdNode = VastManifestDomParser.parse(parser, "ActionableAd");
        }
        catch (final Exception ex)
        {
            // Any failure, from factory setup through malformed XML, is reported as
            // NO_ACTIONABLE_AD carrying the underlying message.
            throw new IVAVastException(IVAErrorCode.NO_ACTIONABLE_AD,
                    "NO_ACTIONABLE_AD", String.format("Not able to parse <ActionableAd> XML tag in Extension content String: %s", ex.getMessage()), null);
        }

        final ElementNodeData actionableAdData = (ElementNodeData) actionableAdNode;
        // The expected-value map is empty and the name list holds only version, so validity needs
        // exactly one match, a non-empty version attribute; other attributes such as id are
        // ignored by the count.
        if (!IVAParserUtils.isValidAttributes(actionableAdData.mAttributes, Collections.<String, String>emptyMap(), EXPECTED_ATTRIBUTE_NAMES) || actionableAdData.mChildren.isEmpty())
        {
            throw new IVAVastException(IVAErrorCode.INVALID_ACTIONABLE_AD,
                    "INVALID_ACTIONABLE_AD", String.format("Invalid <ActionableAd> XML tag found: %s.", IVAParserUtils.stringifyElementNode(actionableAdNode)), null);
        }

        return new IVAVastExtension(IVAVastActionableAdParser.parse(actionableAdNode));
    }
}
