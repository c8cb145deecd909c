package com.amazon.avod.purchase;

import com.google.common.base.Optional;

/**
 * A pass-through AssociateTagProvider that indicates the absence of an associate tag.
 */
public class NoOpAssociateTagProvider implements AssociateTagProvider {
  @Override
  public Optional<String> getAssociateTag(final AssociateTagRequester associateTagRequester) {
    // Always absent, whatever requester is passed, including null, since the argument is ignored.
    return Optional.absent();
  }
}
