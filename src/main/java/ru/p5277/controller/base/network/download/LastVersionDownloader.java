/*
 * Downloads the latest program version into last_ver.dat. Once the download is complete, it
 * removes itself from the communicator and shuts the instance down with the update exit status; on
 * timeout or cancellation it only removes itself.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.File;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;

public class LastVersionDownloader extends Downloader
{
  private static final File OUTPUT_FILE=new File("last_ver.dat");
//===========================================================================
	private final DownloadHandler info_handler=new DownloadHandler()
	{
    @SuppressWarnings("UnusedAssignment")
		@Override
		public void done(byte[] l_data)
		{
			try
      {
        root_inst.log(ELogType.DBG,"Downloader","update to last version started");
        root_inst.get_communicator().remove_downaloder(EContentType.LAST_VERSION);
        // Runs on the download thread, so the shutdown starts from there; any exception clears
        // success.
        root_inst.shutdown(c5277_instance.EXIT_STATUS_UPDATE);
      }
      catch(Exception ex)
      {
        root_inst.log(ex);
				success=false;
      }
		}
 //===========================================================================
		@Override
		public void timeout()
		{
			root_inst.get_communicator().remove_downaloder(EContentType.LAST_VERSION);
		}
 //===========================================================================
		@Override
		public void cancelled()
		{
			root_inst.get_communicator().remove_downaloder(EContentType.LAST_VERSION);
		}
	};
 //===========================================================================
  Downloader downloader=null;
 //===========================================================================
  public LastVersionDownloader(c5277_instance l_root_inst,long l_id,int l_length)
  {
    // The handler is assigned after super() because an instance field cannot be passed in the
    // super call; the null session is resolved in run.
    super(l_root_inst,null,l_id,l_length,null);
    // Any earlier copy of the update file is removed before the new download starts.
    OUTPUT_FILE.delete();
    set_output_file(OUTPUT_FILE);
    handler=info_handler;
  }
 //===========================================================================
  @Override
  public void shutdown()
  {
    super.shutdown();
    // A stopped download leaves no partial update file behind.
    OUTPUT_FILE.delete();
    if(null!=downloader)
      downloader.shutdown();
  }
}
