package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.ads.api.Attribute;
import com.amazon.avod.ads.api.ElementNode;
import com.amazon.avod.ads.api.Node;
import com.amazon.avod.ads.api.NodeType;
import com.amazon.avod.ads.api.TextNode;
import com.amazon.avod.ads.parser.vast.IVAVastActionableAd;
import com.amazon.avod.ads.parser.vast.IVAVastAdParameters;
import com.amazon.avod.ads.parser.vast.IVAVastBlockList;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.ads.parser.vast.IVAVastIdentifiers;
import com.amazon.avod.ads.parser.vast.IVAVastInteractiveCreativeFile;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class IVAVastActionableAdParser
{
    /**
     * Builds the ad from a parsed ActionableAd element. Required parts that are missing or invalid
     * throw IVAVastException carrying the error URL when one was read. Optional parts are only
     * logged.
     */
    @Nonnull
    public static IVAVastActionableAd parse(@Nonnull final ElementNode actionableAdNode) throws IVAVastException
    {
        String impressionId = null;
        String version = null;

        final List<Attribute> actionableAdAttributes = actionableAdNode.getAttributes();
        // If an attribute repeats, its last occurrence wins.
        for (final Attribute attribute : actionableAdAttributes)
        {
            final String attrName = attribute.getName();
            final String attrValue = attribute.getValue();

            if ("id".equals(attrName))
            {
                impressionId = attrValue;
            }

            if ("version".equals(attrName))
            {
                version = attrValue;
            }
        }

        // Only a version of exactly "2.0" with an id gets a full parse. A missing version, or
        // "2.0" without an id, is INVALID_ACTIONABLE_AD. Any other version, such as "2" or "1.0",
        // returns an ad carrying only its version, with no error and no children read.
        if ("2.0".equals(version) && impressionId != null)
        {
            final List<Node> actionableAdChildren = actionableAdNode.getChildren();

            // Error is not required so we don't throw an exception if we cannot parse it
            URI errorUrl = null;
            final ElementNode errorNode = IVAParserUtils.getElementNode(actionableAdChildren, "Error");
            if (errorNode == null)
            {
                // EXCEPTION: Error is not a required field, but we still want to know the scenario where it doesn't exist.
                DLog.warnf("NO_ERROR: No <ERROR> XML tag found.");
            }
            else if (errorNode.getTextNode() == null || !IVAParserUtils.isValidTextNode(errorNode.getTextNode()))
            {
                // EXCEPTION: Error is not a required field, but we still want to know the scenario where it exists but invalid.
                DLog.warnf("INVALID_ERROR: Invalid <ERROR> XML tag found: %s", IVAParserUtils.stringifyElementNode(errorNode));
            }
            else
            {
                try
                {
                    final String rawErrorUrl = errorNode.getTextNode().getValue();
                    // A malformed URL is only logged. errorUrl then stays null and is passed as
                    // null to every exception thrown below.
                    errorUrl = new URI(rawErrorUrl);
                }
                catch (URISyntaxException ex)
                {
                    // EXCEPTION: Error is not a required, but we still want to know the scenario where it exists but invalid.
                    DLog.warnf("INVALID_ERROR: Invalid <ERROR> XML tag found: %s",
                        IVAParserUtils.stringifyElementNode(errorNode));
                }
            }

            // Identifiers is not required so we don't throw an exception if we cannot parse it
            IVAVastIdentifiers identifiers;
            final ElementNode identifiersNode = IVAParserUtils.getElementNode(actionableAdChildren, "Identifiers");
            if (identifiersNode == null)
            {
                // EXCEPTION: Identifiers are not a required field, but we still want to know the scenario where it doesn't exist.
                DLog.warnf("NO_IDENTIFIERS: No <IDENTIFIERS> XML tag found.");
                // Without Identifiers every field keeps the builder default, so creativeId below
                // may be null and then prints as "null" in error messages.
                identifiers = new IVAVastIdentifiers(new IVAVastIdentifiers.IVAVastIdentifiersBuilder());
            }
            else
            {
                final List<Node> identifiersChildren = identifiersNode.getChildren();

                final String defaultImpressionId = IVAParserUtils.getValue(IVAParserUtils.getElementNode(identifiersChildren, "ImpressionId"));
                final String bidId = IVAParserUtils.getValue(IVAParserUtils.getElementNode(identifiersChildren, "BidId"));
                final String creativeId = IVAParserUtils.getValue(IVAParserUtils.getElementNode(identifiersChildren, "CreativeId"));
                final String adId = IVAParserUtils.getValue(IVAParserUtils.getElementNode(identifiersChildren, "AdId"));

                // The ad's own impressionId comes from the ActionableAd "id" attribute, not from this ImpressionId
                final IVAVastIdentifiers.IVAVastIdentifiersBuilder identifiersBuilder = new IVAVastIdentifiers.IVAVastIdentifiersBuilder();
                identifiersBuilder.mImpressionId = defaultImpressionId;
                identifiersBuilder.mBidId = bidId;
                identifiersBuilder.mCreativeId = creativeId;
                identifiersBuilder.mAdId = adId;
                identifiers = new IVAVastIdentifiers(identifiersBuilder);
            }

            // This value isn't use anywhere until later on in the parsing process.
            // However, the creative ID is important to log if we run into parsing failures so we
            // get it here instead of deeper in the code.
            final String creativeId = identifiers.mCreativeId;

            // InteractiveCreativeFile is required:
            // - we throw a NO_INTERACTIVE_CREATIVE_FILE exception when it doesn't exist
            // - we throw a INVALID_INTERACTIVE_CREATIVE_FILE exception when it exist but doesn't match the expected output
            final ElementNode creativeFileNode = IVAParserUtils.getElementNode(actionableAdChildren, "InteractiveCreativeFile");

            // AdParameters is required:
            // - we throw a NO_AD_PARAMETER exception when it doesn't exist
            // - we throw a INVALID_AD_PARAMETER exception when it exist but doesn't match the expected output
            final ElementNode adParametersNode = IVAParserUtils.getElementNode(actionableAdChildren, "AdParameters");

            // BlockList is not required so we don't throw an exception if we cannot parse it
            final ElementNode blockListNode = IVAParserUtils.getElementNode(actionableAdChildren, "BlockList");

            final IVAVastActionableAd.IVAVastActionableAdBuilder adBuilder = new IVAVastActionableAd.IVAVastActionableAdBuilder(version);

            IVAVastAdParameters adParameters = null;
            // AdParameters is checked before InteractiveCreativeFile, so when both are missing the
            // error reported is NO_AD_PARAMETERS.
            if (adParametersNode == null)
            {
                throw new IVAVastException(IVAErrorCode.NO_AD_PARAMETERS,
                        "NO_AD_PARAMETERS", String.format("No <AdParameters> XML tag found for impressionId: %s and creativeId: %s", impressionId, creativeId), errorUrl);
            }
            else
            {
                // An element with no text or empty text is INVALID_AD_PARAMETERS, not
                // NO_AD_PARAMETERS.
                if (adParametersNode.getTextNode() == null || !IVAParserUtils.isValidTextNode(adParametersNode.getTextNode()))
                {
                    throw new IVAVastException(IVAErrorCode.INVALID_AD_PARAMETERS,
                            "INVALID_AD_PARAMETERS", String.format("Invalid <AdParameters> XML tag found: %s for impressionId: %s and creativeId: %s", IVAParserUtils.stringifyElementNode(adParametersNode), impressionId, creativeId), errorUrl);
                }

                final String adParametersUrl = adParametersNode.getTextNode().getValue();
                // The text is stored as given and is not parsed as a URI here.
                adParameters = new IVAVastAdParameters(adParametersUrl);
            }

            adBuilder.mAdParameters = adParameters;

            IVAVastInteractiveCreativeFile creativeFile = null;
            if (creativeFileNode == null)
            {
                throw new IVAVastException(IVAErrorCode.NO_INTERACTIVE_CREATIVE_FILE,
                        "NO_INTERACTIVE_CREATIVE_FILE", String.format("No <InteractiveCreativeFile> XML tag found for impressionId: %s and creativeId: %s.", impressionId, creativeId), errorUrl);
            }
            else
            {
                // type must be "text/html" and apiFramework must be "SIMID", exact and
                // case-sensitive. Other attributes are ignored.
                if (!IVAParserUtils.isValidAttributes(creativeFileNode.getAttributes(), IVAVastInteractiveCreativeFileParser.INTERACTIVE_CREATIVE_FILE_ATTRIBUTES, Collections.<String>emptyList()))
                {
                    throw new IVAVastException(IVAErrorCode.INVALID_INTERACTIVE_CREATIVE_FILE,
                            "INVALID_INTERACTIVE_CREATIVE_FILE", String.format("Invalid <InteractiveCreativeFile> XML tag found: %s for impressionId: %s and creativeId: %s.", IVAParserUtils.stringifyElementNode(creativeFileNode), impressionId, creativeId), errorUrl);
                }

                final TextNode textNode = creativeFileNode.getTextNode();
                if (!IVAParserUtils.isValidTextNode(textNode))
                {
                    throw new IVAVastException(IVAErrorCode.INVALID_INTERACTIVE_CREATIVE_FILE,
                            "INVALID_INTERACTIVE_CREATIVE_FILE", String.format("Invalid <InteractiveCreativeFile> XML tag found: %s for impressionId: %s and creativeId: %s.", IVAParserUtils.stringifyElementNode(creativeFileNode), impressionId, creativeId), errorUrl);
                }

                // This cannot fail, since isValidTextNode above already rejected a null text node.
                creativeFile = new IVAVastInteractiveCreativeFile(Objects.requireNonNull(textNode).getValue());
            }

            adBuilder.mInteractiveCreativeFile = creativeFile;
            // This cannot fail, since this branch is only entered with a non-null impressionId.
            adBuilder.mImpressionId = Preconditions.checkNotNull(impressionId, "impressionId");
            adBuilder.mIdentifiers = identifiers;
            adBuilder.mErrorUrl = errorUrl;

            // Blocklist is not a required field, but we still want to know the scenario where it doesn't exist.
            final IVAVastBlockList blocklist;
            if (blockListNode == null)
            {
                DLog.warnf("NO_BLOCKLIST", "No <BlockList> XML tag found.");
                // A missing BlockList or DeviceBlockList gives a null list. A DeviceBlockList with
                // no usable DeviceTypeId gives an empty list. The two cases stay distinct.
                blocklist = new IVAVastBlockList(null);
            }
            else
            {
                final ElementNode deviceBlocklistNode = IVAParserUtils.getElementNode(blockListNode.getChildren(), "DeviceBlockList");

                if (deviceBlocklistNode == null)
                {
                    blocklist = new IVAVastBlockList(null);
                }
                else
                {
                    final List<String> deviceIds = new ArrayList<>();
                    for (int i = 0; i < deviceBlocklistNode.getChildren().size(); i++)
                    {
                        final ElementNode potentialChild = (ElementNode) deviceBlocklistNode.getChildren().get(i);

                        // Children other than DeviceTypeId elements with non-empty text are
                        // skipped without error.
                        if ((potentialChild != null && NodeType.Element.equals(potentialChild.getNodeType()))
                                && !potentialChild.getName().isEmpty()
                                && potentialChild.getName().equals("DeviceTypeId")
                                && IVAParserUtils.isValidTextNode(potentialChild.getTextNode()))
                        {
                            deviceIds.add(potentialChild.getTextNode().getValue());
                        }
                    }

                    blocklist = new IVAVastBlockList(deviceIds);
                }
            }

            adBuilder.mBlocklist = blocklist;

            return new IVAVastActionableAd(adBuilder);
        }
        else if (version == null || "2.0".equals(version))
        {
            // The ActionableAd has no version, or is version 2.0 without an id, so it is invalid
            throw new IVAVastException(
                    IVAErrorCode.INVALID_ACTIONABLE_AD,
                    "INVALID_ACTIONABLE_AD",
                    String.format("Invalid <ActionableAd> XML tag found: %s.",
                            IVAParserUtils.stringifyElementNode(actionableAdNode)),
                    null);
        }
        else
        {
            // Other versions are not parsed and raise no error
            final IVAVastActionableAd.IVAVastActionableAdBuilder unspportedActionableAdBuilder = new IVAVastActionableAd.IVAVastActionableAdBuilder(version);

            // Return an ad that only carries its version.
            return new IVAVastActionableAd(unspportedActionableAdBuilder);
        }
    }
}
