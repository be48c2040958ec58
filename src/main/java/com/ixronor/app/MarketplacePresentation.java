/*
 * Trims the raw category and maps null, blank or one specific label to a fallback label.
 */
package com.ixronor.app;

public final class MarketplacePresentation {
  MarketplacePresentation() {}

  public static String softwareCategory(String rawCategory) {
    String category = rawCategory == null ? "" : rawCategory.trim();
    if (category.length() == 0 || category.equals("人工智能")) return "其他";
    return category;
  }
}
