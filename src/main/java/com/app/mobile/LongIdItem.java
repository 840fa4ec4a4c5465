package com.app.mobile;

import java.util.function.Consumer;

public final class LongIdItem implements Dispatchable {
  public final long id;

  public LongIdItem(long id)
  {
    this.id = id;
  }

  @Override
  public long getId()
  {
    return id;
  }

  @Override
  public int getFlags()
  {
	  // A fixed flag set returned for every id.
	  return 12361;
  }

  @Override
  public Consumer getConsumer()
  {
    return null;
  }
}
