/*
 * Lists three marketplaces, each with a fixed id string, a web domain and a region code; the UK
 * entry's region is GB.
 */
package com.amazon.imdb.tv;

public enum Marketplace {
  US("ATVPDKIKX0DER", "amazon.com", "US"),
  UK("A1F83G8C2ARO7P", "amazon.co.uk", "GB"),
  DE("A1PA6795UKMFR9", "amazon.de", "DE");

  final public String obfuscatedMarketplaceId;
  final public String domain;
  final public String region;

  Marketplace(String obfuscatedMarketplaceId, String domain, String region) {
    this.obfuscatedMarketplaceId = obfuscatedMarketplaceId;
    this.domain = domain;
    this.region = region;
  }
}
