/*
 * Carries a latest version string, download URL, description and a force-update flag, set directly
 * or by the constructor.
 */
package org.cocos2dx.javascript.jsb.bean;

public class VersionInfo {
  public String latest_version;
  public String download_url;
  public String desc;
  public boolean force_update;

  public VersionInfo() {
  }

  /**
   * The argument order differs from the field order: the flag comes before the description.
   */
  public VersionInfo(String latestVersion, String downloadUrl, boolean forceUpdate, String desc) {
    latest_version = latestVersion;
    download_url = downloadUrl;
    this.force_update = forceUpdate;
    this.desc = desc;
  }
}
