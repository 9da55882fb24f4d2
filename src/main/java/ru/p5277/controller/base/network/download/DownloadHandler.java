/*
 * Callback contract a download reports to: full data, timeout, or cancellation.
 */
package ru.p5277.controller.base.network.download;

public abstract class DownloadHandler
{
  public abstract void done (byte[] l_data);
  public abstract void timeout();
  public abstract void cancelled();
}
