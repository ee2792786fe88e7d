/*
 * Holds one custom message: its ID, sender user ID, text content and a long timestamp. Native code
 * creates it through the constructor, and all four fields stay public and can be changed through
 * plain setters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNCustomMessage {
  public String mID;
  public String mUserID;
  public String mContent;
  public long mTimestamp;

  /**
   * Stores each argument as given, with no null checks.
   */
  @CalledByNative
  public QNCustomMessage(String id, String userID, String content, long timestamp) {
    mID = id;
    mUserID = userID;
    mContent = content;
    mTimestamp = timestamp;
  }

  public String getID() {
    return mID;
  }

  public void setID(String id) {
    this.mID = id;
  }

  public String getUserID() {
    return mUserID;
  }

  public void setUserID(String userID) {
    mUserID = userID;
  }

  public String getContent() {
    return mContent;
  }

  public void setContent(String content) {
    mContent = content;
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  public void setTimestamp(long timestamp) {
    mTimestamp = timestamp;
  }
}
