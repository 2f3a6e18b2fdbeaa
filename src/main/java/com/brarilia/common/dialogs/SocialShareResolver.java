/*
 * Supplies the text to share for a given SocialShare target.
 */
package com.brarilia.common.dialogs;

public interface SocialShareResolver {
    String getShareText(SocialShare socialShare);
}
