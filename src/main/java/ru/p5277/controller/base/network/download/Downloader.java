/*
 * Fetches one content item from the server in chunks, keeping the bytes in memory or streaming
 * them to a file, then reports the outcome to a DownloadHandler. run repeats DownloadRequest at
 * the current offset until the length is reached, the session dies, shutdown is requested or ten
 * minutes pass without a chunk, then sends DownloadDoneRequest. The callback is chosen last: a
 * closed session or shutdown gives cancelled, a complete download gives done, anything else gives
 * timeout. shutdown is meant to be called from another thread; the loops check its flag on each
 * pass.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.io.FileOutputStream;

import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.requests.DownloadDoneRequest;
import ru.p5277.controller.base.local.requests.DownloadRequest;

public class Downloader extends Thread
{
  /**
   * Counted from the last successful chunk, not from the start, so a slow but steady download does
   * not trip it: 10*60*1000 ms is ten minutes.
   */
  protected static final long DOWNLOAD_TIMEOUT=10*60*1000;
  protected static final int SOCKET_TIMEOUT=10*1000;
  protected static final long LOG_PERIOD=3*1000;
  protected static final int PART_SIZE=2048;

  protected c5277_instance root_inst;
  protected Session session;
  protected long content_id;
  protected File file=null;
  protected DownloadHandler handler;
  protected byte data[];
  /**
   * Next byte to request, and also the count received so far, which feeds the progress and KB/s
   * figures.
   */
  protected int offset; //Смещение для чтения данных
  protected int length=0; //Длина данных
  protected boolean enabled=true;
  protected boolean success=false;
  protected Exception last_exception=null;
  /**
   * Volatile because shutdown() is normally called from a thread other than the one in run().
   */
  protected volatile boolean shutdown_request=false;

  public Downloader (c5277_instance l_root_inst,Session l_session,long l_content_id,int l_length,DownloadHandler l_handler)
  {
    root_inst=l_root_inst;
    session=l_session;
    content_id=l_content_id;
    length=l_length;
    handler=l_handler;
    offset=0;
  }
 //===========================================================================
  public Downloader (c5277_instance l_root_inst,Session l_session,long l_content_id,int l_length,File l_file,DownloadHandler l_handler)
  {
    root_inst=l_root_inst;
    session=l_session;
    content_id=l_content_id;
    length=l_length;
    file=l_file;
    handler=l_handler;
    offset=0;
  }
//=============================================================================
  @Override
  public void run()
  {
    // A null session, as the subclasses pass, is replaced by the communicator's current one; if
    // that is also null, the alive checks below are skipped.
    if(null==session) session=root_inst.get_communicator().get_session();
    // In file mode the chunks go to the stream and this 256-byte array stays untouched, yet it is
    // what done receives.
    data=new byte[(null==file?length:256)];
    long log_timestamp=System.currentTimeMillis();
    long recive_timestamp=System.currentTimeMillis();
    long begin_timestamp=System.currentTimeMillis();
    short sn=0;
    root_inst.log(ELogType.DBG,this.toString(),"started, data length:"+Integer.toString(length));
    FileOutputStream fos=null;
    try
    {
      fos=(null==file?null:new FileOutputStream(file));
      while((null==session||session.is_alive())&&!shutdown_request&&enabled&&(System.currentTimeMillis()-recive_timestamp)<DOWNLOAD_TIMEOUT&&offset<length) //Получаем данные по частям
      {
        if(LOG_PERIOD<(System.currentTimeMillis()-log_timestamp))
        {
          log_timestamp=System.currentTimeMillis();
            root_inst.log(ELogType.DBG,this.toString(),Integer.toString(get_progress())+"%");
        }
        // Each request asks for data from the current offset; the chunk size comes from the
        // response.
        DownloadRequest request=new DownloadRequest(root_inst, session, content_id, offset);
        if(request.exec())
        {
          // Memory mode copies the chunk at offset; a chunk running past length makes arraycopy
          // throw, which lands in the catch below and ends in timeout.
          if(null==file)
            System.arraycopy(request.get_data(), 0, data, offset, request.get_data().length);
          else
            fos.write(request.get_data());
          // Only a successful chunk resets the inactivity clock; a failed request is retried after
          // one second.
          recive_timestamp=System.currentTimeMillis();
          offset+=request.get_data().length;
        }
        else
          try{Thread.sleep(1*1000);}catch(Exception ex){}
      }
      // Exact equality, so an offset that overshoots length in file mode still counts as failure.
      if(offset==length)
        success=true;
        // Sent after the receive loop whatever its outcome, and retried each second under the same
        // session, shutdown and inactivity conditions.
        DownloadDoneRequest request=new DownloadDoneRequest(root_inst, session, content_id);
        while((null==session||session.is_alive())&&!shutdown_request&&enabled&&(System.currentTimeMillis()-recive_timestamp)<DOWNLOAD_TIMEOUT&&!request.exec())
        {
          try{Thread.sleep(1*1000);}catch(Exception ex){}
        }
    }
    catch(Exception ex){root_inst.log(ELogType.ERR,ex);}
    if(null!=fos)
      try{fos.close();}catch(Exception ex){}
    // A closed session is checked first, so it wins over a shutdown request when both hold.
    if(null!=session&&!session.is_alive())
    {
      // The rate is offset/1024 over elapsed seconds, e.g. 2048000 bytes in 10 s gives 200 KB/s.
      root_inst.log(ELogType.DBG,this.toString(),"finished by closed session ["+Integer.toString((int)(offset/1024f/((System.currentTimeMillis()-begin_timestamp)/1000f)))+"KB/s]");
      if(null!=handler)
        handler.cancelled();
    }
    else if(shutdown_request)
    {
      root_inst.log(ELogType.DBG,this.toString(),"finished by shutdown request ["+Integer.toString((int)(offset/1024f/((System.currentTimeMillis()-begin_timestamp)/1000f)))+"KB/s]");
      if(null!=handler)
        handler.cancelled();
    }
    else
    {
      root_inst.log(ELogType.DBG,this.toString(),"finished, success:"+Boolean.toString(success)+" ["+Integer.toString((int)(offset/1024f/((System.currentTimeMillis()-begin_timestamp)/1000f)))+"KB/s]");
      if(null!=handler)
        if(success)
          handler.done(data);
        else
          handler.timeout();
    }
  }
 //===========================================================================
  public void set_output_file(File l_file)
  {
    file=l_file;
  }
 //===========================================================================
  public File get_output_file()
  {
    return file;
  }
 //===========================================================================
  public int get_progress()
  {
    // Percent done, e.g. length 5000 and offset 1250 give 5000/100=50 and 1250/50=25; offset 0
    // returns 0 directly, including when length is 0.
    float tmp=length/100f;
    if(0==offset)
      return 0;
    else
      return (int)(offset/tmp);
  }
 //===========================================================================
  public void shutdown()
  {
    shutdown_request=true;
  }
 //===========================================================================
  public byte[] get_data()
  {
    return data;
  }
 //===========================================================================
  public boolean is_enabled()
  {
    return enabled;
  }
 //===========================================================================
  public boolean is_success(){return success;}
 //===========================================================================
  @Override
  public String toString()
  {
    // Serves as the log tag: the class name plus the content id in hex.
    return this.getClass().getSimpleName()+" 0x"+Utils.Long2Hex(content_id);
  }
}
