package com.app.mobile;

import java.util.function.Consumer;

/** The photo and video permissions asked again after only a selection of them was granted. */
public final class PendingMediaRequest implements PendingRequest {
  public final long id;

  public PendingMediaRequest(long id)
  {
    this.id = id;
  }

  @Override
  public long getId()
  {
    return id;
  }

  @Override
  public int getRequestCode()
  {
	  // The request code of the photo and video permissions (requestPhotoLibraryPermission, Api23Compat.requestPermissions).
	  return 12361;
  }

  @Override
  public Consumer getConsumer()
  {
    // No consumer of the answer; only the id and the fixed request code identify this entry.
    return null;
  }
}
