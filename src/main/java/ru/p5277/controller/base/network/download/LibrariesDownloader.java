/*
 * Downloads a list of libraries, then fetches each listed library and hands it to the instance
 * loader. The outer download fills memory with a serialized wObject; its done callback parses the
 * items into LibraryInfo records and runs one nested Downloader per item synchronously on the same
 * thread, stopping at the first failure or shutdown request. The communicator entry for
 * LIBRARIES_INFO is removed whichever way the download ends.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wObject;

public class LibrariesDownloader extends Downloader
{
  /**
   * One list entry, read from the ID, TYPE_ID, FILENAME and LENGTH keys of a wObject item.
   */
  private class LibraryInfo
  {
    private long id;
    private EContentType type;
    private String filename;
    private int length;
//===========================================================================
    public LibraryInfo(wObject l_wobj)
    {
      id=l_wobj.get(wDict.ID).getLong();
      type=EContentType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
      filename=l_wobj.get(wDict.FILENAME).getString();
      length=l_wobj.get(wDict.LENGTH).getInteger();
    }
 //===========================================================================
    public long get_id()
    {
      return id;
    }
 //===========================================================================
    public EContentType get_type()
    {
      return type;
    }
 //===========================================================================
    public String get_filename()
    {
      return filename;
    }
 //===========================================================================
    public int get_length()
    {
      return length;
    }
  }
//===========================================================================
	private final DownloadHandler info_handler=new DownloadHandler()
	{
    @SuppressWarnings("UnusedAssignment")
		@Override
		public void done(byte[] l_data)
		{
			try
      {
        root_inst.log(ELogType.DBG,this.toString(),"update libraries started");
        LinkedList<LibraryInfo> infos=new LinkedList<LibraryInfo>();
        // The received bytes are wrapped in a link over a byte stream so wObject.parse can read
        // them; the link is closed right after parsing.
        IOSWLink _wlink=new IOSWLink(new ByteArrayInputStream(l_data), null);
        wObject wobj=wObject.parse(_wlink);
        _wlink.close();
        for(wObject witem:wobj.getItems())
          infos.add(new LibraryInfo(witem));
        root_inst.log(ELogType.DBG,this.toString(),"got "+Integer.toString(infos.size())+" libraries");
				// success starts true and is cleared by a shutdown, a failed library or an
				// exception.
				success=true;
        for(int index=0;index<infos.size();index++)
        {
          // Shutdown is only seen between libraries here; a library in progress is stopped through
          // the nested downloader instead.
          if(shutdown_request)
          {
            success=false;
            break;
          }
          LibraryInfo li=infos.get(index);
          // The index is zero-based, so three libraries log [0/3], [1/3] and [2/3].
          root_inst.log(ELogType.DBG,this.toString(),"["+Integer.toString(index)+"/"+Integer.toString(infos.size())+"] update "+li.get_type().toString()+" "+li.get_filename()+"["+Integer.toString(li.get_length())+"]");
          // Assigned before run so that shutdown() from another thread can reach the library
          // currently downloading.
          downloader=new Downloader(root_inst, null, li.get_id(), li.get_length(), null); //TODO определить размер длины пакета для пакетной загрузки (недопустимо использование внутреннего размера)
          // run is called directly, not start, so the libraries download one after another on the
          // current thread.
          downloader.run();
          if(downloader.is_success())
            root_inst.get_loader().put_class(li.get_type(), li.get_filename(), downloader.get_data());
          else
          {
            success=false;
            break;
          }
        }
        root_inst.log(ELogType.DBG,this.toString(),"update finished, success:"+Boolean.toString(success));
      }
      catch(Exception ex)
      {
        root_inst.log(ex);
				success=false;
      }
      // Runs after both success and failure, so the communicator entry is removed either way.
      root_inst.get_communicator().remove_downaloder(EContentType.LIBRARIES_INFO);
		}
 //===========================================================================
		@Override
		public void timeout()
		{
			root_inst.get_communicator().remove_downaloder(EContentType.LIBRARIES_INFO);
		}
 //===========================================================================
		@Override
		public void cancelled()
		{
			root_inst.get_communicator().remove_downaloder(EContentType.LIBRARIES_INFO);
		}
	};
 //===========================================================================
  volatile Downloader downloader=null;
 //===========================================================================
  public LibrariesDownloader(c5277_instance l_root_inst,long l_id,int l_length)
  {
    super(l_root_inst,null,l_id,l_length,null);
    handler=info_handler;
  }
 //===========================================================================
  @Override
  public void shutdown()
  {
    super.shutdown();
    if(null!=downloader)
      downloader.shutdown();
  }
}
