/*
 * Picks the single IVA version 2.0 ActionableAd out of a VAST ad's extensions. Extensions whose
 * type attribute equals the actionable value are parsed in order, and each must hold an
 * ActionableAd child with a version and children, or the whole call throws. Every parsed ad is
 * then filtered on version 2.0. One match is returned, several throw TOO_MANY_IVA_V2_EXTENSIONS,
 * and none gives null.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.ads.api.ElementNode;
import com.amazon.avod.ads.api.Extension;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IVAVastExtensionsParser
{
    /**
     * Only this exact type value counts; any other attributes on the Extension are ignored by the
     * match count.
     */
    public static final Map<String, String> EXPECTED_EXTENSION_ATTRIBUTES =
            ImmutableMap.of("type", "ava.amazon.com/actionable");

    @Nullable
    public static IVAVastExtension parse(@Nonnull final List<Extension> extensions) throws IVAVastException
    {
        // STEP 1: run the first round of filtering and check if we have result that we're looking for -- scrap out non-IVA extensions
        final ImmutableList.Builder<IVAVastExtension> allIvaExtensionsBuilder = ImmutableList.builder();

        for (int i = 0; i < extensions.size(); i++)
        {
            final Extension extension = extensions.get(i);
            // Null entries and extensions of any other type are skipped without raising an error.
            if (extension != null && IVAParserUtils.isValidAttributes(extension.getAttributes(), EXPECTED_EXTENSION_ATTRIBUTES, Collections.<String>emptyList()))
            {
                if (extension.getChildren().isEmpty())
                {
                    throw new IVAVastException(
                            IVAErrorCode.NO_ACTIONABLE_AD,
                            "NO_ACTIONABLE_AD",
                            "No <ActionableAd> XML tag was found in IVA Extension.",
                            null);
                }

                Preconditions.checkNotNull(extension, "extension");
                final ElementNode actionableAdNode = IVAParserUtils.getElementNode(extension.getChildren(), "ActionableAd");
                if (actionableAdNode == null)
                {
                    throw new IVAVastException(
                            IVAErrorCode.NO_ACTIONABLE_AD,
                            "NO_ACTIONABLE_AD",
                            "No <ActionableAd> XML tag found.",
                            null);
                }

                // Same rule as IVALinearExtensionParser: a non-empty version attribute plus at
                // least one child.
                if (!IVAParserUtils.isValidAttributes(actionableAdNode.getAttributes(), Collections.<String, String>emptyMap(), IVALinearExtensionParser.EXPECTED_ATTRIBUTE_NAMES)
                        || actionableAdNode.getChildren().isEmpty())
                {
                    throw new IVAVastException(
                            IVAErrorCode.INVALID_ACTIONABLE_AD,
                            "INVALID_ACTIONABLE_AD",
                            String.format("Invalid <ActionableAd> XML tag found: %s.",
                                    IVAParserUtils.stringifyElementNode(actionableAdNode)),
                            null);
                }

                // IVAVastActionableAdParser returns a version-only ad for versions other than 2.0,
                // so such extensions get through this step and are dropped in step 2. Because the
                // checks above run before the version is known, a malformed extension aborts the
                // call even when it would later be filtered out.
                allIvaExtensionsBuilder.add(new IVAVastExtension(IVAVastActionableAdParser.parse(actionableAdNode)));
            }
        }
        final ImmutableList<IVAVastExtension> allIvaExtensions = allIvaExtensionsBuilder.build();

        // STEP 2: select out all IVA v2.0 extensions
        final List<IVAVastExtension> ivaV2Extensions = new ArrayList<>();
        for (final IVAVastExtension extension : allIvaExtensions)
        {
            // Example: three extensions, one of another type and two IVA ones with versions 2.0
            // and 1.0, leave two entries after step 1 and one here, so the 2.0 extension is
            // returned.
            if ("2.0".equals(extension.mActionableAd.mVersion))
            {
                ivaV2Extensions.add(extension);
            }
        }

        // STEP 3: Verify the IVA V2 extensions list is valid and return the IVA V2 extension
        if (ivaV2Extensions.size() == 1)
        {
            return ivaV2Extensions.get(0);
        }
        else if (ivaV2Extensions.size() > 1)
        {
            throw new IVAVastException(IVAErrorCode.TOO_MANY_IVA_V2_EXTENSIONS,
                        "TOO_MANY_IVA_V2_EXTENSIONS", "Too many IVA V2 <Extension>(s) found.", null);
        }

        // Reached when no IVA extension exists or none of them carries version 2.0.
        return null;
    }
}
