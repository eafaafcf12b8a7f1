/*
 * Stand-in for the Haptik chat SDK's InitData: the chat's look and language.
 */
package ai.haptik.android.wrapper.sdk.model;

public class InitData {
  private String primaryColor;
  private String composerPlaceholder;
  private boolean noHeader;
  private String initializeLanguage;
  private boolean enableTypingSuggestions;

  public void setPrimaryColor(String primaryColor) {
    this.primaryColor = primaryColor;
  }

  public void setComposerPlaceholder(String composerPlaceholder) {
    this.composerPlaceholder = composerPlaceholder;
  }

  public void setNoHeader(boolean noHeader) {
    this.noHeader = noHeader;
  }

  public void setInitializeLanguage(String initializeLanguage) {
    this.initializeLanguage = initializeLanguage;
  }

  public void setEnableTypingSuggestions(boolean enableTypingSuggestions) {
    this.enableTypingSuggestions = enableTypingSuggestions;
  }

  @Override
  public String toString() {
    return "primaryColor=" + primaryColor + " composerPlaceholder=" + composerPlaceholder + " noHeader=" + noHeader
        + " language=" + initializeLanguage + " typingSuggestions=" + enableTypingSuggestions;
  }
}
